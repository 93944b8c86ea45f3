/*
 * Builds translate animations that scroll content across its parent in one of four directions,
 * reached through a shared singleton. getInstance returns the single factory object,
 * getAnimationFactory hands back the shared translate factory, and createAnimation sets start and
 * end offsets for the chosen direction.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Animation;

import com.evbetia.player.model.widget.base.DirectionType;

public class RollingAnimationFactory {
	private static IAnimationFactory translateAnimationFactory = new TranslateAnimationFactory();

	private static class TranslateAnimationFactory implements IAnimationFactory {
		@Override
		public Animation createAnimation(DirectionType type, float width, float height) {
			// Every offset starts at 0 in absolute pixels, so each case sets only the moving axis.
			// For example, LEFT starts at 1.0 of the parent width, just past the right edge, and
			// ends at -width pixels, fully past the left edge.
			float fromX = 0, fromY = 0, toX = 0, toY = 0;
			int fromXType = Animation.ABSOLUTE, toXType = Animation.ABSOLUTE;
			int fromYType = Animation.ABSOLUTE, toYType = Animation.ABSOLUTE;
			switch(type){
				case LEFT:{
					fromX = 1.0f;
					toX = -width;
					fromXType = Animation.RELATIVE_TO_PARENT;
				}break;
				case RIGHT:{
					fromX = -width;
					toX = 1.0f;
					toXType = Animation.RELATIVE_TO_PARENT;
				}break;
				case DOWN:{
					fromY = -height;
					toY = 1.0f;
					toYType = Animation.RELATIVE_TO_PARENT;
				}break;
				// Any direction other than LEFT, RIGHT and DOWN scrolls upward. It starts one
				// parent height below and ends -height pixels above.
				default:{
					fromY = 1.0f;
					toY = -height;
					fromYType = Animation.RELATIVE_TO_PARENT;
				}break;
			}
			return new TranslateAnimationPausable(fromXType,fromX,toXType,toX,fromYType,fromY,toYType,toY);
		}
		
	}

	public static interface IAnimationFactory {
		public Animation createAnimation(DirectionType type, float width, float height);
	}
	
	//FIXME add type parser
	public IAnimationFactory getAnimationFactory(String type) {
		// Every type string gets the same shared translate factory.
		return translateAnimationFactory;
	}

	private static RollingAnimationFactory instance = new RollingAnimationFactory();

	public static RollingAnimationFactory getInstance() {
		return instance;
	}
}
