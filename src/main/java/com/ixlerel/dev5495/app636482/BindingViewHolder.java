package com.ixlerel.dev5495.app636482;

import android.databinding.ViewDataBinding;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f.b_2;

import java.util.Set;

/**
 * Holds one item's binding and the image request tied to this row, so the request can be read back
 * and replaced when the row is reused.
 */
public final class BindingViewHolder extends RecyclerView.ViewHolder implements RequestHolder {

    public Set<Selection> selections = new ArraySet<>();
    public final ViewDataBinding binding;
    private b_2 request;

    public BindingViewHolder(final ViewDataBinding binding) {
        // The root view from the binding becomes the holder's itemView.
        super(binding.d);

        this.binding = binding;

        // 48 is the data-binding variable id that receives this holder
        binding.setVariable(48, this);
    }

    @Override
    public final void setRequest(final b_2 request) {
        this.request = request;
    }

    @Override
    public final b_2 getRequest() {
        return request;
    }
}
