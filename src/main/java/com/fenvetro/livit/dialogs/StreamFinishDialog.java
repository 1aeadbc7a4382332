/*
 * Shows the end-of-stream dialog, whose parts are turned on by whatever the caller set beforehand.
 * The setters only store values and listeners. onCreate wires the listeners to the buttons, and
 * then PrepareValues shows each view whose value was given and hides the rest. Both steps read the
 * fields at creation, so the setters must be called before the dialog is first shown. A later
 * PrepareValues call refreshes texts and visibility but does not re-attach click handlers.
 */
package com.fenvetro.livit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetro.livit.Adapters.CircleTransform;
import com.fenvetro.livit.R;
import com.squareup.picasso.Picasso;

public class StreamFinishDialog extends Dialog {

    private Context context;

    private String title;
    private TextView tv_title;

    private String message;
    private TextView tv_message;

    /**
     * The clap and view counts are shown together, and only when both are non-null.
     */
    private Integer claps;
    private TextView tv_clap_count;

    private Integer views;
    private TextView tv_view_count;

    private View counters;

    private Button button_retry;
    private View.OnClickListener button_retry_listener;

    private Button button_stream_back;
    private View.OnClickListener button_stream_back_listener;

    private Button button_reliv;
    private View.OnClickListener button_reliv_listener;

    private Button button_stop;
    private View.OnClickListener button_stop_listener;

    private Button button_stop_save;
    private View.OnClickListener button_stop_save_listener;

    private Button button_close;
    private View.OnClickListener button_close_listener;

    private ImageView personPhoto;
    /**
     * Source of the avatar; when it is null the photo is hidden.
     */
    private Integer userId;

    public StreamFinishDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stream_finish);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv_title = (TextView) findViewById(R.id.title);
        tv_message = (TextView) findViewById(R.id.message);
        tv_clap_count = (TextView) findViewById(R.id.clap_count);
        tv_view_count = (TextView) findViewById(R.id.view_count);

        counters = findViewById(R.id.counters);

        button_retry = (Button) findViewById(R.id.button_retry);
        button_stream_back = (Button) findViewById(R.id.button_stream_back);
        button_reliv = (Button) findViewById(R.id.button_reliv);
        button_stop = (Button) findViewById(R.id.button_stop);
        button_stop_save = (Button) findViewById(R.id.button_stop_save);
        button_close = (Button) findViewById(R.id.button_close);

        personPhoto = (ImageView) findViewById(R.id.person_photo);

        button_retry.setOnClickListener(button_retry_listener);
        button_stream_back.setOnClickListener(button_stream_back_listener);
        button_reliv.setOnClickListener(button_reliv_listener);
        button_stop.setOnClickListener(button_stop_listener);
        button_stop_save.setOnClickListener(button_stop_save_listener);
        button_close.setOnClickListener(button_close_listener);

        PrepareValues();
    }

    /**
     * Maps each field to its view. A null text or count hides its view, and a null listener hides
     * its button, so a caller shows a button just by giving it a listener. For example, setting
     * only a title and a close listener gives a dialog with the title and a single close button.
     */
    public void PrepareValues() {

        if (userId == null) {
            personPhoto.setVisibility(View.GONE);
        } else {
            // Builds the avatar address from a fixed storage prefix followed by the decimal user
            // id. Picasso then loads it cropped to a circle, with a placeholder shown until the
            // image arrives.
            String imageUrl = String.format("%s%s%d", "http://storage.googleapis.com/", "example-avatars/", userId);
            Picasso.with(personPhoto.getContext())
                    .load(imageUrl)
                    .fit()
                    .transform(new CircleTransform(true))
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(personPhoto);
        }

        if (title == null) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(title);
        }

        if (message == null) {
            tv_message.setVisibility(View.GONE);
        } else {
            tv_message.setVisibility(View.VISIBLE);
            tv_message.setText(message);
        }

        // If either count is missing, the whole counter row is hidden instead of showing one
        // number on its own.
        if ((claps == null) || (views == null)) {
            counters.setVisibility(View.GONE);
        } else {
            counters.setVisibility(View.VISIBLE);
            // %,d groups thousands using the default locale, so 12345 claps shows as "12,345" in
            // an English locale.
            tv_clap_count.setText(String.format("%,d", claps));
            tv_view_count.setText(String.format("%,d", views));
        }

        button_retry.setVisibility(button_retry_listener == null ? View.GONE : View.VISIBLE);
        button_stream_back.setVisibility(button_stream_back_listener == null ? View.GONE: View.VISIBLE);
        button_reliv.setVisibility(button_reliv_listener == null ? View.GONE: View.VISIBLE);
        button_stop.setVisibility(button_stop_listener == null ? View.GONE: View.VISIBLE);
        button_stop_save.setVisibility(button_stop_save_listener == null ? View.GONE: View.VISIBLE);
        button_close.setVisibility(button_close_listener == null ? View.GONE: View.VISIBLE);

    }

    public void setButton_retry_listener(View.OnClickListener button_retry_listener) {
        this.button_retry_listener = button_retry_listener;
    }

    public void setButton_stream_back_listener(View.OnClickListener button_stream_back_listener) {
        this.button_stream_back_listener = button_stream_back_listener;
    }

    public void setButton_reliv_listener(View.OnClickListener button_reliv_listener) {
        this.button_reliv_listener = button_reliv_listener;
    }

    public void setButton_stop_listener(View.OnClickListener button_stop_listener) {
        this.button_stop_listener = button_stop_listener;
    }

    public void setButton_stop_save_listener(View.OnClickListener button_stop_save_listener) {
        this.button_stop_save_listener = button_stop_save_listener;
    }

    public void setButton_close_listener(View.OnClickListener button_close_listener) {
        this.button_close_listener = button_close_listener;
    }

    /**
     * This overloads Dialog's setTitle. A String argument lands here and is shown only through
     * PrepareValues.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setClaps(Integer claps) {
        this.claps = claps;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

}
