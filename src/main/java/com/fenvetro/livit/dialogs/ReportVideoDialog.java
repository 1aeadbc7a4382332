/*
 * Shows a borderless dialog with three report buttons and a close button, whose click handlers are
 * supplied by the caller. The setters only store listeners in fields, and onCreate attaches them
 * to the buttons. They must therefore be called before the dialog is first shown; later calls do
 * not reach buttons that are already wired. PrepareValues runs last in onCreate, after all views
 * have been found.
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
import android.widget.TextView;

import com.fenvetro.livit.R;

public class ReportVideoDialog extends Dialog {

    private Context context;

    private String title;
    private TextView tv_title;

    private Button button_report1;
    private View.OnClickListener button_report1_listener;

    private Button button_report2;
    private View.OnClickListener button_report2_listener;

    private Button button_report3;
    private View.OnClickListener button_report3_listener;

    private Button button_close;
    private View.OnClickListener button_close_listener;

    public ReportVideoDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because Android rejects the
        // request once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_video);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv_title = (TextView) findViewById(R.id.title);

        button_report1 = (Button) findViewById(R.id.button_report1);
        button_report2 = (Button) findViewById(R.id.button_report2);
        button_report3 = (Button) findViewById(R.id.button_report3);
        button_close = (Button) findViewById(R.id.button_close);

        // A listener that is still null at this point leaves its button with no click handler.
        button_report1.setOnClickListener(button_report1_listener);
        button_report2.setOnClickListener(button_report2_listener);
        button_report3.setOnClickListener(button_report3_listener);
        button_close.setOnClickListener(button_close_listener);

        PrepareValues();
    }

    public void PrepareValues() {
    }

    public void setButton_report1_listener(View.OnClickListener button_listener) {
        this.button_report1_listener = button_listener;
    }

    public void setButton_report2_listener(View.OnClickListener button_listener) {
        this.button_report2_listener = button_listener;
    }

    public void setButton_report3_listener(View.OnClickListener button_listener) {
        this.button_report3_listener = button_listener;
    }

    public void setButton_close_listener(View.OnClickListener button_close_listener) {
        this.button_close_listener = button_close_listener;
    }

    /**
     * This overloads Dialog's setTitle. A String argument picks this version, which only stores
     * the text in the field.
     */
    public void setTitle(String title){
        this.title = title;
    }

}
