package com.ixlerel.dev5495.app636482;

import com.bumptech.glide.request.Request;

/**
 * Keeps the Glide image request that belongs to a row, so it can be read back and replaced.
 */
public interface RequestHolder {

    void setRequest(Request request);

    Request getRequest();
}
