/*
 * RecyclerView asks for a holder per page, which inflates item_game_image, then binds each
 * position by loading its GameImage into the holder's ImageView through the Glide RequestManager
 * passed in. Loads therefore follow that manager's lifecycle and are cancelled or reused with it.
 */
package com.sylatia.sdk.presentation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.sylatia.sdk.R;
import com.sylatia.sdk.model.GameImage;

import java.util.List;

/**
 * The carousel's pages: one page-wide image per game image, from its URL or its drawable id.
 */
public class GameImageAdapter extends RecyclerView.Adapter<GameImageAdapter.ViewHolder> {
    private final RequestManager requestManager;
    /**
     * Kept by reference; after changing the list the caller must notify the adapter so
     * getItemCount and binding agree.
     */
    private final List<GameImage> gameImages;

    public GameImageAdapter(RequestManager requestManager, List<GameImage> gameImages) {
        this.requestManager = requestManager;
        this.gameImages = gameImages;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String url = gameImages.get(position).getUrl();
        // An all-digit string such as "12345" is loaded as a drawable resource id; anything else,
        // an empty string included, goes to Glide as a URL. Digits too many for an int make
        // Integer.valueOf throw.
        if (url.matches("\\d+")) {
            requestManager.load(Integer.valueOf(url)).into(holder.imageView);
        } else {
            // Only URL loads get the broken_image picture when loading fails.
            requestManager.load(url).error(R.drawable.broken_image).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return gameImages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding does not search the layout again.
            imageView = itemView.findViewById(R.id.game_image_iv);
        }
    }
}
