/*
 * Holds a widget's JSON-exposed geometry, fill, stroke, timing and identity fields, along with its
 * links to the root and parent in the widget tree. On init it can set up a background image loader
 * from a URL. That loader's run, activate, deactivate and terminate calls follow the widget's own,
 * and a successful load dispatches a format update. evaluateTemplate compiles text against the
 * root's content parameters, reports parse and evaluation errors as warnings, and records whether
 * an expression asked to skip the creative. TemplateChangeListener repeats those last steps for
 * each later re-evaluation of a registered template.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.script.TemplateEngine.ExpressionTemplate;
import com.evbetia.player.model.script.TemplateEngine.ITemplate;
import com.evbetia.player.model.script.TemplateEngine.ITemplateListener;
import com.evbetia.player.model.script.TemplateEngine.TemplateEvalResult;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.ui.graphics.PointF;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class WidgetModel<Model extends WidgetModel<? extends Model>> extends ModelElement<Model> implements Cloneable {

    //JSON interface - BEGIN
    @Expose public String objectType;
    @Expose public Boolean excluded = false;
    @Expose public int duration;
    @Expose public IFillData backgroundFill;
    @Expose public IStrokeData frameStroke;
    @Expose public float top;
    @Expose public float left;
    @Expose public float width;
    @Expose public float height;
    @Expose public Boolean keepAspectRatio = true;
    @Expose public float timelineDuration;
    /**
     * -1 means no id was given; getWidgetId then derives one lazily from geometry, class name and
     * media file.
     */
    @Expose public int widgetId = -1;
    @Expose public String name = "";
	@Expose public String modelId;
	@Expose public String masterId;
	@Expose public String renderId;
    @Expose public String backgroundImageUrl;
    @Expose public TouchData touch;
    //JSON interface - END

    private String cacheName;
    private HttpBinaryUpdateHandler<Model> backgroundLoader;
    /**
     * Written by evaluateTemplate and by TemplateChangeListener, so it reflects only the latest
     * evaluation from either path.
     */
    private String creativeSkipReason = null;

    /**
     * localToRoot stops adding offsets when it reaches this widget, so the root's own left and top
     * are never applied.
     */
    private RootWidgetModel root;
    private WidgetModel<?> parent;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public IFillData getBackgroundFill() {
        return backgroundFill;
    }

    public void setBackgroundFill(IFillData backgroundFill) {
        this.backgroundFill = backgroundFill;
    }

    public IStrokeData getFrameStroke() {
        return frameStroke;
    }

    public void setFrameStroke(IStrokeData frameStroke) {
        this.frameStroke = frameStroke;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getTimelineDuration() {
        return timelineDuration;
    }

    public void setTimelineDuration(float timelineDuration) {
        this.timelineDuration = timelineDuration;
    }

    public void setSolidBackgroundColor(int color) {
        backgroundFill = new SolidFillData(color);
    }

    /**
     * Math.round rounds half up, so a width of 2.5 gives 3 and -2.5 gives -2.
     */
    public int intWidth() {
        return Math.round(width);
    }

    public int intHeight() {
        return Math.round(height);
    }

    public int intTop() {
        return Math.round(top);
    }

    public int intLeft() {
        return Math.round(left);
    }

    public int getWidgetId() {
        if(widgetId == -1) {
            // XORs rounded left, top and width with the class name hash; height is not used.
            // Math.abs can stay negative for Integer.MIN_VALUE, and max with 1 then yields 1, so
            // this step always gives at least 1. Example: left 10, top 20 and width 100 give
            // 10^20=30, then 30^100=122 before the class hash is mixed in.
            widgetId = Math.max(1, Math.abs(intLeft() ^ intTop() ^ intWidth() ^ getClass().getSimpleName().hashCode()));
            if (this instanceof IMediaFile) {
                File media = ((IMediaFile) this).getMedia();
                if (media != null) {
                    // Mixes in the media file name so two widgets of the same class and geometry
                    // but different media get different ids.
                    widgetId ^= media.getName().hashCode();
                }
            }
        }
        // The derived id is stored in widgetId, so later geometry changes do not alter it.
        return widgetId;
    }

    public void setWidgetId(int id) {
        this.widgetId = id;
    }

    public RootWidgetModel getRoot() {
        return root;
    }

    public void setRoot(RootWidgetModel root) {
        this.root = root;
    }

    public WidgetModel<?> getParent() {
        return parent;
    }

    public void setParent(WidgetModel<?> parent) {
        this.parent = parent;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	public String getRenderId() {
		return renderId;
	}

	public String getCreativeSkipReason() {
        return creativeSkipReason;
    }

    /**
     * Mutates and returns the passed point, adding this widget's and each ancestor's offset below
     * the root. Example: a point (1,1) in a child at (10,5), whose parent sits at (100,50)
     * directly under the root, becomes (11,6) and then (111,56).
     */
    public PointF localToRoot(PointF position) {
        if (root!=this) {
            position.x+=left;
            position.y+=top;
            if (parent!=null) {
                position = parent.localToRoot(position);
            }
        }
        return position;
    }

    @Override
    public void init(int order) {
        super.init(order);
        // Runs after super.init so base initialisation is done before the background loader is
        // created.
        initBackgroundImage();
    }

    public File getBackgroundImage() {
        // Returns null when no background URL was set; otherwise it returns whatever the cache
        // manager returns for the derived cache name.
        return cacheName!=null?AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName):null;
    }

    public CharSequence evaluateTemplate(final String content, final ITemplateListener changeListener, final List<ITemplate> resultTemplates) {
        // A listener only gets attached to a template placed in resultTemplates, so a listener
        // without a list throws IllegalArgumentException.
        Preconditions.checkArgument(changeListener == null || resultTemplates != null, "resultTemplates must be set if changeListener is set");
        // Cleared first so a skip request from an earlier evaluation does not linger.
        creativeSkipReason = null;
        if (resultTemplates!=null) {
            resultTemplates.clear();
        }
        // Content that cannot hold an expression is returned unchanged, leaving resultTemplates
        // empty and the skip reason null.
        if (TemplateEngine.instance().mayHaveExpression(content)) {
            // The root must be set by now, because content parameters are read from it.
            Map<String, ValueTree> properties = getRoot().getContentParameters();
            ITemplate template = TemplateEngine.instance().compile(content, properties);
            TemplateEvalResult evalResult = template.evaluate(properties);
            // Literal templates get no listener and are not returned, and their errors are not
            // reported.
            if (!template.isLiteral()) {
                if (!template.getParseWarnings().isEmpty() || !evalResult.errors.isEmpty()) {
                    StringBuilder message = new StringBuilder("There were errors during expression evaluation: ");
                    for (String msg : template.getParseWarnings()) {
                        message.append('\n');
                        message.append(msg);
                    }
                    for (String msg : evalResult.errors) {
                        message.append('\n');
                        message.append(msg);
                    }
                    dispatchWarning(message.toString(), null);
                }
                if (changeListener!=null) {
                    template.setChangeListener(changeListener);
                }
                if (resultTemplates!=null) {
                    resultTemplates.add(template);
                }
            }
            // Applied to literal templates too, after the errors and listener have been handled.
            setCreativeSkipReasonToLabelExpression(evalResult.skipCreative);
            return evalResult.output;
        }
        return content;
    }

    private void initBackgroundImage() {
        if (backgroundImageUrl!=null && !backgroundImageUrl.isEmpty()) {
            String imageExpandedUrl;
            if (!backgroundImageUrl.startsWith("http")) {
                imageExpandedUrl = "http://" + backgroundImageUrl;
            } else {
                imageExpandedUrl = backgroundImageUrl;
            }
            // The .png suffix is added whatever the image's real format, and the file sits under a
            // "background" folder in the cache.
            cacheName = "background" + File.separator+ HttpBinaryUpdateHandler.createCacheName(imageExpandedUrl)+".png";
            // The loader runs beside the widget's own update handler, which subclasses set after
            // this; the loaded image reaches the view through a format update of the widget.
            if (backgroundLoader == null) {
                backgroundLoader = new HttpBinaryUpdateHandler<Model>((Model) this, imageExpandedUrl, cacheName, true, null);
                // On every successful load, including cache hits, the widget asks its view to
                // redraw with a format update.
                backgroundLoader.setOnLoadSuccessHandler((handler, isFromCache, isCacheAfterFail) -> dispatchUpdate(ModelUpdateInfo.UPDATE_FORMAT));
            }
        }
    }

    @Override
    public void runUpdate() {
        // Each lifecycle override calls super first and then forwards to the background loader if
        // one exists.
        super.runUpdate();
        if (backgroundLoader != null) {
            backgroundLoader.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
        if (backgroundLoader != null) {
            backgroundLoader.activateUpdate();
        }
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        if (backgroundLoader != null) {
            backgroundLoader.deactivateUpdate();
        }
    }

    @Override
    public synchronized void terminate() {
        super.terminate();
        if (backgroundLoader != null) {
            backgroundLoader.terminate();
        }
    }

    private void setCreativeSkipReasonToLabelExpression(boolean skipCreative) {
        if (skipCreative) {
            creativeSkipReason = "one of the label expressions explicitly skipped the creative";
        } else {
            creativeSkipReason = null;
        }
    }

    protected interface EvalChangeListener {
        void onChange(CharSequence content);
    }

    /**
     * A non-static inner class, so skip reasons and warnings go to the enclosing widget. The
     * subclass supplies onContentChange, which receives every new output.
     */
    public abstract class TemplateChangeListener implements ITemplateListener {
        /**
         * Null at first, so the first non-empty error list is always reported.
         */
        List<String> errors;
        List<String> warnings;
        @Override
        public void update(ExpressionTemplate observable, TemplateEvalResult evalResult) {
            setCreativeSkipReasonToLabelExpression(evalResult.skipCreative);
            // Reports only non-empty error lists that differ from the last one. Example: [e1]
            // warns, a second [e1] stays silent, [] resets the record, and then [e1] warns again.
            if (!evalResult.errors.isEmpty() && !evalResult.errors.equals(errors)) {
                onErrorChange(evalResult.errors);
            }
            // Recorded even when empty, so a recurring error is reported again after a clean
            // evaluation.
            errors = evalResult.errors;
            onContentChange(evalResult.output);
        }

        protected void onErrorChange(List<String> errors) {
            StringBuilder message = new StringBuilder("There were errors during expression evaluation: ");
            for (String msg : errors) {
                message.append('\n');
                message.append(msg);
            }
            dispatchWarning(message.toString(), null);
        }

        protected abstract void onContentChange(CharSequence content);
    }

    public interface DynamicModelMapper {
        Class<? extends WidgetModel<?>> mapModel();
    }
}
