/*
 * Feeds a grid of numbered PNG assets. Each bound holder loads its image through Picasso, and a
 * click listener set when the holder is attached turns the holder's position into an
 * asset-relative path for the registered OnImageSelectedListener.
 */
package ru.torritra.torritra.editor.dialogs;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ru.torritra.torritra.R;

public final class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private OnImageSelectedListener listener;

    @Override
    public int getItemCount() {
        // The size is fixed, and positions 0 to 18 map to files 1.png through 19.png.
        return 19;
    }

    public final OnImageSelectedListener getListener() {
        return this.listener;
    }

    public final void setListener(OnImageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAttachedToWindow(final ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        View imageView = holder.getImageView();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                // The listener is read at click time, so one set after attachment still gets
                // clicks; with none set, the click is ignored.
                OnImageSelectedListener listener = ImageAdapter.this.getListener();
                if (listener != null) {

                    String format = "images/%d.png";
                    // The path is relative to the assets root, which suits AssetManager.open:
                    // position 4 gives images/5.png. A holder with no adapter position (-1) yields
                    // images/0.png.
                    String path = String.format(format, holder.getAdapterPosition() + 1);
                    listener.onImageSelected(path);
                }

            }
        });
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Uses the same numbering as the click path, but as an android_asset URI that Picasso can
        // load.
        String format = "file:///android_asset/images/%d.png";
        String path = String.format(format, position + 1);
        Uri uri = Uri.parse(path);

        Picasso.with(holder.getImageView().getContext()).load(uri).into(holder.getImageView());
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_torritra_image, parent, false);

        return new ImageViewHolder(view);
    }

    @Override
    public void onViewDetachedFromWindow(ImageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.setOnClickListener(null);
    }

    public interface OnImageSelectedListener {
        void onImageSelected(String path);
    }

    public static final class ImageViewHolder extends RecyclerView.ViewHolder {

        private AspectRatioImageView imageView;

        public final AspectRatioImageView getImageView() {
            return this.imageView;
        }

        /**
         * The image view is looked up once here and reused on every rebind.
         */
        public ImageViewHolder(View view) {
            super(view);

            // The layout's image_view must be an AspectRatioImageView, or this assignment throws
            // ClassCastException.
            this.imageView = view.findViewById(R.id.image_view);
        }
    }
}
