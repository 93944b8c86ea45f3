/*
 * Shows one weather entry as a vertical box: a row holding a 96 by 96 image and a title, with body
 * text below. The views are built on the first model update, with their text formats taken from
 * the model and the root screen's font manager. Each later update whose load is complete fills
 * them from the model's weather entry, and the body text view joins the box only while its content
 * is non-empty. Error messages have request URLs replaced before the base class handles them.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class WeatherWidget extends WidgetBase<WeatherWidgetModel>
{
    private IFileImageView   titleImage;
    private ITextView   weatherTitle;
    private ITextView   weatherText;
    IContainerView        weatherView;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends WeatherWidgetModel> updateInfo) {

        super.updateItemView(updateInfo);

        final WeatherWidgetModel model = getModel();

        // weatherText stays null until this block runs and is set to null again by destroy, so the
        // views are built on the first update and built afresh after a destroy.
        if(weatherText == null) {

            IContainerView pv = getPresenterView();

            weatherView = Platform.UI.createVBox(pv);
            weatherView.setDimensions(-2,-2);
            weatherView.setPositionAlign(IView.Alignment.CENTER);
            pv.addView(weatherView);

            IBoxView titleView = Platform.UI.createHBox(pv);
            titleView.setAlign(IView.Alignment.CENTER_LEFT);
            titleView.setDimensions(-2,-2);
            weatherView.addView(titleView);

            titleImage = Platform.UI.createFileImageView(pv);
            titleImage.setDimensions(96, 96);
            titleView.addView(titleImage);

            weatherTitle = Platform.UI.createUITextView(pv);
            weatherTitle.setSingleLine(false);
            weatherTitle.setTextFormat(getModel().getRoot().getScreen().getFontManager(), model.getTitleFormat(), getModel().getRoot().isFontSupportEnabled(), false, false);
            weatherTitle.setTextAlign(ITextView.TextAlignment.LEFT);
            weatherTitle.setPadding(6,0,0,0);
            weatherTitle.setLineSpacingExtra(6);
            weatherTitle.setDimensions(-2,-2);
            titleView.addView(weatherTitle);

            weatherText = Platform.UI.createUITextView(pv);
            weatherText.setSingleLine(false);
            weatherText.setTextFormat(getModel().getRoot().getScreen().getFontManager(), model.getTextFormat(), getModel().getRoot().isFontSupportEnabled(), false, true);
            weatherText.setTextAlign(ITextView.TextAlignment.LEFT);
            weatherText.setPadding(0, 20, 0, 0);
            weatherText.setDimensions(-2, -2);
            // The body text view is not attached here; the load step below adds it only when there
            // is text to show.
            weatherText.setLineSpacingExtra(15);

        }

        if(model.isLoadComplete()) {

            WeatherWidgetModel.WeatherEntry weatherData = model.getWeatherContent();

            titleImage.loadImage(weatherData.titleImagePath, 96, 96, true);

            weatherTitle.setContent(weatherData.titleContent);
            weatherText.setContent(weatherData.textContent);

            if(weatherData.textContent.length() != 0){

                // The getParent checks keep repeated updates from adding the view a second time or
                // removing it when it is already detached.
                if(weatherText.getParent() == null) weatherView.addView(weatherText);
            }
            else{

                if(weatherText.getParent() != null) weatherView.removeView(weatherText);

            }
        }
    }

    @Override
    public void destroy() {

        super.destroy();

        if(titleImage != null) titleImage.destroy();

        weatherText = null;
        weatherTitle = null;
        titleImage = null;
    }

    @Override
    protected String getSafeMessage(String message) {

        //hide the request URL in error messages.
        message = message.replaceAll(".?http://\\S*","weather");

        return super.getSafeMessage(message);
    }
}
