package com.talrabex.insight.server;

import java.io.Serializable;

/* Stand-in: legacy client/server API class of the collection and user servers (see README, stand-ins). */
/** One size of an image of a record, with the address it is served from. */
public class ImageFile implements Serializable {
    public static final long serialVersionUID = 1L;
    protected long imageID;
    protected int size;
    protected String url;

    public ImageFile(long imageID, int size, String url) {
        this.imageID = imageID;
        this.size = size;
        this.url = url;
    }

    public long getImageID() { return imageID; }
    public int getSize() { return size; }
    public String getURL() { return url; }
}
