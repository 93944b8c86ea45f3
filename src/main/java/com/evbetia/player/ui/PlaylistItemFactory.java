/*
 * Creates the presenter for a playlist item by looking up the item's runtime class in a static map
 * from item class to presenter class. It then calls that presenter class's constructor that takes
 * a PlaylistPresenter. The map is filled in a static block, which must come after the map's
 * declaration, and the single instance is reached through instance().
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PhotoItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.item.VideoItemPresenter;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

public class PlaylistItemFactory {

	private static Map<Class<? extends PlaylistItem<?>>, Class<? extends PlaylistItemPresenter<?>>> playlistItemMap = CollectionsUtil.newHashMap();

	static {
		addPresenterMapping(ErrorItem.class, ErrorItemPresenter.class);
		addPresenterMapping(CompositeItem.class, CompositeItemPresenter.class);
		addPresenterMapping(PhotoItem.class, PhotoItemPresenter.class);
		addPresenterMapping(VideoItem.class, VideoItemPresenter.class);
	}

	protected static PlaylistItemFactory instance = new PlaylistItemFactory();

	protected PlaylistItemFactory() {
	
	}

	public PlaylistItemPresenter<?> createPresenter(PlaylistPresenter playlist, PlaylistItem<?> item) {
		PlaylistItemPresenter<?> presenter;
		try {
			// The lookup uses the exact class, so a subclass of a mapped item class finds no entry
			// and gets an error presenter.
			Class<? extends PlaylistItemPresenter<?>> presenterClass = playlistItemMap.get(item.getClass());
			if (presenterClass != null) {
				Constructor<? extends PlaylistItemPresenter<?>> ctor = (Constructor<? extends PlaylistItemPresenter<?>>) presenterClass.getDeclaredConstructor(PlaylistPresenter.class);
				presenter = ctor.newInstance(playlist);
			} else{
				presenter = new ErrorItemPresenter(playlist, "no presenter for item '" + item.getType() + "'" );
			}
		} catch (Exception e) {
			presenter = new ErrorItemPresenter(playlist, "error creating item: " + e.getMessage());
		}
		return presenter;
	}
	
	public static PlaylistItemFactory instance() {
		return instance;
	}
	
	/**
	 * The bound ties each presenter class to its item type at compile time; mapping the same item
	 * class again replaces the earlier presenter.
	 */
	private static <ItemClass extends PlaylistItem<?>> void addPresenterMapping(Class<ItemClass> pClass, Class<? extends PlaylistItemPresenter<? extends ItemClass>> presenterClass) {
		playlistItemMap.put(pClass,  presenterClass);
	}
	
}
