package com.evbetia.player.ui.view;

/**
 * Shows an image file. The file is decoded asynchronously and the result is reported to the load
 * listener.
 */
public interface IFileImageView extends IView {

	/**
	 * Exactly one of the two callbacks is called for each load.
	 */
	interface IImageLoadListener {
		void onSuccess(IFileImageView view);

		void onFailure(IFileImageView view, String error);
	}

	void setKeepAspectRatio(boolean keepAspectRatio);

	void setScaleType(ScaleAlignment scaleType);

	void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY);

	void setImageLoadListener(IImageLoadListener listener);

	/**
	 * Decodes the image at no more than the given pixel size.
	 */
	void loadImage(String path, int maxWidth, int maxHeight, boolean keepAspectRatio);

	/**
	 * Pixel size of the image file, known once the load succeeded.
	 */
	int getOriginalWidth();

	int getOriginalHeight();

	void destroy();

}
