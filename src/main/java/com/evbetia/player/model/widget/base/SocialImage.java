/*
 * Lays out one social photo. It places a full-size web image and, when the layout asks for it and
 * a user picture URL exists, a square user picture pinned to a chosen corner. An optional text
 * label can start at that picture. All children are created and positioned in the constructor, and
 * the cache names of both images are gathered for getCacheNames.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class SocialImage extends ContainerWidgetModel<SocialImage> implements IWebMedia {

    List<String> cacheNames;

    TextWidgetModel userLabel;

    WebImage image;
    WebImage userPic;
    /**
     * Side length of the user picture: a percentage of rootWidth, rounded to a whole number.
     */
    float userPicSize;

    ISocialLayout layout;
    ISocialData data;
    String displayLabel;

    public ISocialData getData() {
        return data;
    }

    public WebImage getImage() {
        return image;
    }

    public WebImage getUserPic() {
        return userPic;
    }

    public CharSequence getUrl() {
        return data.getImageUrl();
    }

    public ISocialLayout getLayout() {
        return layout;
    }

    /**
     * data and layout must be non-null, because data's id is read at once for the label and the
     * cache name.
     */
    public SocialImage(
            float rootWidth,
            float rootHeight,
            float width,
            float height,
            ISocialLayout layout,
            String userLabelText,
            String displayLabel,
            String cachePrefix,
            ISocialData data
    ) {
        cacheNames = new ArrayList<>(2);
        this.displayLabel = displayLabel + " photo " + data.getId();
        this.data = data;
        this.layout = layout;
        setWidth(width);
        setHeight(height);
        image = new WebImage(
                displayLabel,
                data.getImageUrl(),
                cachePrefix,
                "photo." + data.getId()
        );
        cacheNames.addAll(image.getCacheNames());
        image.setWidth(width);
        image.setHeight(height);
        children.add(image);

        if (layout.getShowUserPic() && data.getUserPicUrl() != null) {
            // Example: a user picture size of 10 with rootWidth 1920 gives 192.
            userPicSize = Math.round(
                    layout.getUserPicSize() * rootWidth / 100f
            );
            userPic = new WebImage(
                    displayLabel,
                    data.getUserPicUrl(),
                    cachePrefix,
                    "userpic." + data.getUserId()
            );
            cacheNames.addAll(userPic.getCacheNames());
            // Offsets are percentages of the root size. For right alignment with width 800, offset
            // 2 and rootWidth 1920, left = 800 - 38.4 - 192 = 569.6. Top works the same way with
            // rootHeight.
            if (layout.isUserPicLeft())
                userPic.setLeft(layout.getUserOffsetX() * rootWidth / 100);
            else
                userPic.setLeft(width - layout.getUserOffsetX() * rootWidth / 100 - userPicSize);
            if (layout.isUserPicTop())
                userPic.setTop(layout.getUserOffsetY() * rootHeight / 100);
            else userPic.setTop(height - layout.getUserOffsetY() * rootHeight / 100 - userPicSize);
            userPic.setWidth(userPicSize);
            userPic.setHeight(userPicSize);
            children.add(userPic);

            // The label exists only alongside a user picture. It starts at the picture's top-left
            // corner, spans to the right edge and has a fixed height of 200.
            if (layout.getShowUserLabel()) {
                userLabel = new TextWidgetModel();
                userLabel.setText(userLabelText);
                userLabel.setTextFormat(layout.getUserLabelFormat());
                userLabel.setLeft(userPic.getLeft());
                userLabel.setTop(userPic.getTop());
                userLabel.setWidth(width - userPic.getLeft());
                userLabel.setHeight(200);
                children.add(userLabel);
            }
        }
    }

    public String getId() {
        return getData().getId();
    }

    @Override
    public String getDisplayName() {
        return displayLabel;
    }

    /**
     * Holds the photo's cache names plus the user picture's names when that picture exists.
     */
    @Override
    public List<String> getCacheNames() {
        return cacheNames;
    }
}
