/*
 * Holds a page URL and reload interval and, during init, flags URLs that should play as video,
 * rewriting ones tagged as m3u8 to a server page.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

public abstract class BrowserWidgetModel<Model extends WidgetModel<Model>>
        extends WidgetModel<Model>{

    /**
     * A URL starting with one of these prefixes is marked as a video page and kept unchanged.
     */
    final String[] VIDEO_PAGE_URLS = new String[]{
        "http://www.ustream.tv/embed/",
    };

    @Expose
    private String url;

	@Expose
	private int reloadInterval = 0;

	@Expose
    private boolean isVideoPage = false;

	@Override
	public void init(int order){
		// Runs only before the first init, so an already rewritten url is not wrapped a second
		// time; a null url skips detection entirely.
		if(!isInitialized() && url != null){

            if(!url.contains("#type=m3u8")){
                for(String pageUrl : VIDEO_PAGE_URLS){
                    if(url.startsWith(pageUrl)){
                        isVideoPage = true;
                    }
                }
            } else {
                isVideoPage = true;
                // The whole original URL, tag included, becomes the fragment of the server's m3u8
                // page address.
                url = getAppContext().getServerUrl("pages/m3u8/#"+url);
            }
		}
		super.init(order);
	}

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

	public int getReloadInterval() {
		return reloadInterval;
	}

    public void setReloadInterval(int reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

	public boolean isVideoPage(){
		return isVideoPage;
	}

    public boolean isShowDebugInfo(){
        return false;
    }
}
