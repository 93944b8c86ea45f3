/*
 * Represents one social entry as a group of child widgets whose content comes from that entry.
 * Each child carries a render id. setMedia looks up a getter for that id in renderGetterMap and
 * passes the getter's value, label and id to the child through IRenderTargetModel. The constructor
 * fills the map with eight getters, each reading one field of the entry.
 */
package com.evbetia.player.model.widget.base;

import java.util.HashMap;
import java.util.Map;

public class SocialMediaWidgetModel extends GroupWidgetModelBase<SocialMediaWidgetModel> {

    public static final String RENDER_ID_PHOTO = "SocialPhoto";
    public static final String RENDER_ID_USER_LABEL = "SocialUserLabel";
    public static final String RENDER_ID_USER_PICTURE = "SocialUserPicture";
    public static final String RENDER_ID_ENTRY_DATE = "SocialDate";
    public static final String RENDER_ID_TEXT_MESSAGE = "SocialMessage";
    public static final String RENDER_ID_TEXT_MESSAGE_TITLE = "SocialMessageTitle";
    public static final String RENDER_ID_SOCIAL_MEDIA = "SocialMedia";
    public static final String RENDER_ID_STATIC_IMAGE = "SocialStaticImage";
    public static final String RENDER_ID_PHOTO_COLLECTION = "SocialPhotoCollection";

    /**
     * Maps an entry to what one child renders: the value itself, a label naming the kind of value,
     * and an id sent along with it.
     */
    public static interface IMediaDataGetter {
        Object getData(ISocialData media);

        String getModelLabel();

        String getId(ISocialData media);
    }

    /**
     * Lists six render ids. The title, static image and photo collection ids are registered in the
     * constructor but are not included here.
     */
    public static final String[] RENDER_ID_ALL = new String[]{
            RENDER_ID_PHOTO, RENDER_ID_USER_LABEL,
            RENDER_ID_USER_PICTURE, RENDER_ID_ENTRY_DATE,
            RENDER_ID_TEXT_MESSAGE, RENDER_ID_SOCIAL_MEDIA,
    };

    /**
     * Set by setMedia. The group model keys its existing items by this entry's id.
     */
    private ISocialData _media;
    Map<String, IMediaDataGetter> renderGetterMap = new HashMap<>();

    public SocialMediaWidgetModel() {
        renderGetterMap.put(RENDER_ID_PHOTO, new PhotoGetter());
        renderGetterMap.put(RENDER_ID_USER_PICTURE, new UserpicGetter());
        renderGetterMap.put(RENDER_ID_STATIC_IMAGE, new StaticImageGetter());
        renderGetterMap.put(RENDER_ID_USER_LABEL, new UserNameGetter());
        renderGetterMap.put(RENDER_ID_ENTRY_DATE, new PublishDateGetter());
        renderGetterMap.put(RENDER_ID_TEXT_MESSAGE, new TextMessageGetter());
        renderGetterMap.put(RENDER_ID_TEXT_MESSAGE_TITLE, new TextMessageTitleGetter());
        renderGetterMap.put(RENDER_ID_PHOTO_COLLECTION, new PhotoCollectionGetter());
    }

    /**
     * Only children that have a render id and implement IRenderTargetModel receive data, and all
     * other children are left unchanged. With a null media no getter is found, so each such child
     * logs an error, gets error text and receives null data with only the cache prefix.
     */
    public void setMedia(ISocialData media, String cachePrefix) {
        _media = media;
        for (int i = children.size() - 1; i >= 0; i--) {
            final WidgetModel<?> child = children.get(i);
            String renderId = child.getRenderId();
            if (renderId != null) {
                if (child instanceof IRenderTargetModel) {
                    IRenderTargetModel renderTarget = (IRenderTargetModel) child;
                    IMediaDataGetter getter = getDataGetter(child.getRenderId(), media);
                    if (getter != null)
                        renderTarget.setRenderData(getter.getData(media), getter.getModelLabel(), cachePrefix, getter.getId(media));
                    else {
                        String error = "no mapping for renderId " + child.getRenderId()
                                + " of " + child.getClass();
                        logError(error);
                        child.setErrorText(error);
                        renderTarget.setRenderData(null, null, cachePrefix, null);
                    }
                }
            }
        }
    }

    private static class PhotoGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "Photo";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getImageUrl();
        }
    }

    /**
     * Keyed by user id rather than entry id, as are the static image and user name getters, so
     * entries by the same user share that id.
     */
    private static class UserpicGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "User Picture";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getUserId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getUserPicUrl();
        }
    }

    private static class StaticImageGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "Common Static Image";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getUserId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getStaticImageUrl();
        }
    }

    private static class UserNameGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "User Name";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getUserId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getUserName();
        }
    }

    private static class TextMessageGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "Message";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getText();
        }
    }

    private static class TextMessageTitleGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "MessageTitle";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getTextTitle();
        }
    }

    private static class PublishDateGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "Date";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getDate();
        }
    }

    /**
     * Passes the entry's image sources as one object, unlike the photo getter's single URL.
     */
    private static class PhotoCollectionGetter implements IMediaDataGetter {
        @Override
        public String getModelLabel() {
            return "Photo Collection";
        }

        @Override
        public String getId(ISocialData media) {
            return media.getId();
        }

        @Override
        public Object getData(ISocialData media) {
            return media.getImageSources();
        }
    }

    public ISocialData getMedia() {
        return _media;
    }

    /**
     * Returns null when media is null or the render id has no registered getter.
     */
    public IMediaDataGetter getDataGetter(String renderId, ISocialData media) {
        IMediaDataGetter mediaGetter = null;
        if (media != null)
            mediaGetter = renderGetterMap.get(renderId);
        return mediaGetter;
    }
}
