/*
 * RecyclerView holder wrapping a data-binding object whose root becomes the item view; it also
 * keeps the image-load request currently tied to this holder and a set of selections.
 */
package com.ixlerel.dev5495.app636482;

import android.databinding.ViewDataBinding;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class BindingViewHolder extends RecyclerView.ViewHolder implements RequestHolder {

    public Set<Selection> selections = new ArraySet<>();
    public final ViewDataBinding binding;
    /**
     * Null until setRequest is called, and it holds only the most recent request.
     */
    private Request request;

    public BindingViewHolder(final ViewDataBinding binding) {
        super(binding.getRoot());

        this.binding = binding;

        // 48 is the data-binding variable id that receives this holder
        binding.setVariable(48, this);
    }

    @Override
    public final void setRequest(final Request request) {
        this.request = request;
    }

    @Override
    public final Request getRequest() {
        return request;
    }
}
