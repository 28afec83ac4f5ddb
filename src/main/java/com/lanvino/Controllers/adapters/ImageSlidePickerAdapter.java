/*
 * Shows image slides that can be picked and then sent, backed by a list of image paths and one
 * shared selection index. Tapping a slide selects it and rebinds every row, so only the selected
 * slide shows its dim overlay with a send icon. Tapping the overlay clears the selection. Pressing
 * the send icon animates it, and on release reports the slide's path to the
 * OnSlideSelectedListener, then clears the selection. The release path posts work back to the UI
 * thread through the context, so the context must be an Activity.
 */
package com.lanvino.Controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Views.EmotionsView.ViewAnimator;
import com.lanvino.Views.FontIcon;

import java.util.List;

public class ImageSlidePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * -1 means no slide is selected; at most one position is selected at a time.
     */
    private int selectedPosition = -1;
    private List<String> imagePaths;
    private OnSlideSelectedListener listener;

    public ImageSlidePickerAdapter(Context context, List<String> imagePaths) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.imagePaths = imagePaths;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.dialog_image_slide_picker_item, parent, false);
        return new SlideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, final int position) {
        final SlideViewHolder holder = (SlideViewHolder) rvHolder;
        final String imagePath = imagePaths.get(position);

        //Set slide image
        Glide.with(context)
                .load(imagePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.image);
        // Storing the position and rebinding every row hides the overlay on the previously
        // selected slide and shows it on this one.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        //Dim the selected slide only
        if (selectedPosition != -1 && selectedPosition == position) {
            holder.dimOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.dimOverlay.setVisibility(View.GONE);
        }

        //Clear the selection when the dim is clicked
        holder.dimOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = -1;
                holder.dimOverlay.setVisibility(View.GONE);
            }
        });

        // Tracks one press gesture on the send icon. While the finger stays over the icon, the
        // icon scales to 0.8 and turns green. Leaving the icon or cancelling the touch restores
        // it. Lifting the finger while pressed starts the delayed send sequence.
        holder.sendIcon.setOnTouchListener(new View.OnTouchListener() {
            private final float normalScale = 1.0f;
            private final float pressedScale = 0.8f;
            private final long duration = 200;
            private Rect touchRect;
            private boolean pressed = false;
            private boolean dimmed = false;

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN has no break. After storing the icon's screen bounds it
                        // falls into the move case, so the first touch is hit-tested and pressed
                        // at once.
                        touchRect = getTouchRect(view);

                    case MotionEvent.ACTION_MOVE:
                        // 滑动时，判断touch位置是否仍然在当前按钮上
                        if (!touchRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            if (pressed) {
                                setPressedState(view, false);
                            }
                        } else {
                            if (!pressed) {
                                setPressedState(view, true);
                            }
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            //按下时，高亮区域设置成本来颜色
                            BackgroundHandlerThread.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 设置尺寸将其正常
                                            pressed = false;
                                            applyTextColor(view, pressed);

                                            ViewAnimator.of(view)
                                                    .animate()
                                                    .scale(normalScale)
                                                    .duration(duration)
                                                    .setEndListener(new ViewAnimator.Callbacks.EndListener() {
                                                        @Override
                                                        public void onEnd() {
                                                            // The slide's path is reported only after the
                                                            // scale-back animation ends, and only if a listener
                                                            // has been set.
                                                            if (listener != null) {
                                                                listener.onSlideSelected(imagePath);
                                                            }

                                                            //Set normal
                                                            selectedPosition = -1;
                                                            holder.dimOverlay.setVisibility(View.GONE);
                                                        }
                                                    });
                                        }
                                    });
                                }
                            }, 200);
                        }

                        break;

                    case MotionEvent.ACTION_CANCEL:
                        if (pressed) {
                            setPressedState(view, false);
                        }

                        break;
                }

                // Returning true consumes every event of the gesture, so the icon keeps receiving
                // the move and up events.
                return true;
            }

            // If the location lookup throws, an empty rectangle is returned. No touch point is
            // then inside it, so the icon is never shown pressed for that gesture.
            private Rect getTouchRect(View view) {
                Rect rect = new Rect();
                try {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    rect = new Rect(
                            location[0],
                            location[1],
                            location[0] + view.getWidth(),
                            location[1] + view.getHeight()
                    );

                } catch (Exception e) {}

                return rect;
            }

            // Updates the pressed flag and text color, then animates the scale to 0.8 when pressed
            // or 1.0 when not, over 200 ms.
            private void setPressedState(View view, boolean isPressed) {
                pressed = isPressed;
                applyTextColor(view, isPressed);

                ViewAnimator.of(view)
                        .animate()
                        .scale(pressed ? pressedScale : normalScale)
                        .duration(duration);
            }

            // Only a FontIcon changes color: the highlight green when pressed, white otherwise.
            private void applyTextColor(View view, boolean isHighlight) {
                if (view instanceof FontIcon) {
                    ((FontIcon) view).setTextColor(context.getResources().getColor(isHighlight ? R.color.gela_green_highlight : android.R.color.white));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return imagePaths == null ? 0 : imagePaths.size();
    }

    public void setOnSlideSelectedListener(OnSlideSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnSlideSelectedListener {
        public void onSlideSelected(String imagePath);
    }

    private static class SlideViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        View dimOverlay;
        FontIcon sendIcon;

        public SlideViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.dialog_image_slide_picker_item_img);
            dimOverlay = itemView.findViewById(R.id.dialog_image_slide_picker_item_dim);
            sendIcon = (FontIcon) itemView.findViewById(R.id.dialog_image_slide_picker_item_dim_icon_send);
        }
    }
}
