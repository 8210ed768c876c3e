/*
 * Builds and shows a bottom-anchored dialog that lists payment methods as radio buttons, one per
 * JSON object, and reports the chosen method's code through OnConfirm. Labels come from each
 * object's localized "name" map, using the saved app locale or else the device locale, with
 * fallbacks to en-US and then the code. Cancel, an outside tap or back only dismisses the sheet.
 * Confirm dismisses it and calls back only when the checked button carries a non-empty code.
 */
package com.ellavel.wifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** 底部支付方式选择面板。 */
public final class PaymentMethodSheet {
    /**
     * Receives the "code" string of the method checked when confirm is tapped; it is not called on
     * cancel or for an empty code.
     */
    public interface OnConfirm {
        void onConfirm(String code);
    }

    private PaymentMethodSheet() {
    }

    /**
     * Returns the shown dialog so the caller can dismiss it, or null, without showing anything,
     * when the host is finishing or destroyed or there are no methods; the deprecation warning is
     * for getColor(int).
     */
    @SuppressWarnings("deprecation")
    public static Dialog show(
            Activity host,
            List<JSONObject> methods,
            String title,
            String confirmText,
            String cancelText,
            OnConfirm onConfirm) {
        if (host == null || host.isFinishing() || host.isDestroyed()
                || methods == null || methods.isEmpty()) {
            return null;
        }
        final Dialog dialog = new Dialog(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(host, 20), dp(host, 18), dp(host, 20), dp(host, 20));
        GradientDrawable rootBackground = new GradientDrawable();
        rootBackground.setColor(Color.WHITE);
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded, fitting a sheet that sits on the screen bottom.
        rootBackground.setCornerRadii(new float[] {
                dp(host, 18), dp(host, 18), dp(host, 18), dp(host, 18),
                0, 0, 0, 0
        });
        root.setBackground(rootBackground);

        TextView heading = new TextView(host);
        heading.setText(title);
        heading.setTextSize(16);
        heading.setTextColor(host.getResources().getColor(R.color.dola_deep_green));
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        root.addView(heading);

        final RadioGroup groupView = new RadioGroup(host);
        groupView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        groupParams.topMargin = dp(host, 12);
        root.addView(groupView, groupParams);
        String locale = preferredLocale(host);
        for (int i = 0; i < methods.size(); i++) {
            JSONObject method = methods.get(i);
            RadioButton button = new RadioButton(host);
            // A generated id lets the RadioGroup track the checked button, and lets findViewById
            // in the confirm handler resolve it.
            button.setId(View.generateViewId());
            // The method code is kept as the tag; a method without "code" gets "", and choosing it
            // makes confirm skip the callback.
            button.setTag(method.optString("code", ""));
            button.setText(displayName(method, locale));
            button.setTextSize(15);
            button.setTextColor(host.getResources().getColor(R.color.dola_deep_green));
            button.setPadding(0, dp(host, 8), 0, dp(host, 8));
            groupView.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The first method is preselected so confirm has a choice even if the user taps
            // nothing.
            if (i == 0) {
                groupView.check(button.getId());
            }
        }

        LinearLayout actions = new LinearLayout(host);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(host, 14);
        root.addView(actions, actionsParams);
        TextView cancel = new TextView(host);
        cancel.setText(cancelText);
        cancel.setTextSize(15);
        cancel.setTextColor(Color.rgb(96, 108, 118));
        cancel.setPadding(dp(host, 14), dp(host, 10),
                dp(host, 14), dp(host, 10));
        cancel.setOnClickListener(view -> dialog.dismiss());
        actions.addView(cancel);
        TextView confirm = new TextView(host);
        confirm.setText(confirmText);
        confirm.setTextSize(15);
        confirm.setTextColor(Color.WHITE);
        confirm.setGravity(Gravity.CENTER);
        GradientDrawable confirmBackground = new GradientDrawable();
        confirmBackground.setColor(host.getResources().getColor(R.color.dola_green));
        confirmBackground.setCornerRadius(dp(host, 12));
        confirm.setBackground(confirmBackground);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmParams.leftMargin = dp(host, 10);
        confirm.setPadding(dp(host, 20), dp(host, 10),
                dp(host, 20), dp(host, 10));
        // Reads the checked id at tap time; NO_ID or a missing tag leaves payMethod empty, and the
        // dialog is dismissed before the callback runs.
        confirm.setOnClickListener(view -> {
            String payMethod = "";
            int id = groupView.getCheckedRadioButtonId();
            RadioButton selected = id == View.NO_ID ? null
                    : groupView.findViewById(id);
            if (selected != null && selected.getTag() != null) {
                payMethod = selected.getTag().toString();
            }
            dialog.dismiss();
            if (!payMethod.isEmpty()) {
                onConfirm.onConfirm(payMethod);
            }
        });
        actions.addView(confirm, confirmParams);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.34f);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Width and bottom gravity are applied again after show() so the full-width bottom
        // placement holds once the window is attached.
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        return dialog;
    }

    /**
     * Uses the saved "locale" preference only when it is one of the three supported tags;
     * otherwise it builds language-country from the default Locale, e.g. "pt-BR", or "en-" when
     * the country is empty.
     */
    private static String preferredLocale(Activity host) {
        String saved = host.getSharedPreferences("dola_app",
                Context.MODE_PRIVATE).getString("locale", "");
        if ("zh-CN".equals(saved) || "en-US".equals(saved)
                || "pt-MZ".equals(saved)) {
            return saved;
        }
        return Locale.getDefault().getLanguage() + "-"
                + Locale.getDefault().getCountry();
    }

    /**
     * Tries name[locale], then name["en-US"], then the raw code; for example, locale "pt-BR" with
     * name {"en-US":"Card"} shows "Card".
     */
    private static String displayName(JSONObject method, String locale) {
        JSONObject name = method.optJSONObject("name");
        if (name != null) {
            String localized = name.optString(locale, "");
            if (!localized.isEmpty()) {
                return localized;
            }
            String english = name.optString("en-US", "");
            if (!english.isEmpty()) {
                return english;
            }
        }
        return method.optString("code", "");
    }

    /**
     * The int cast truncates rather than rounds: 18 dp at density 2.625 is 47.25, giving 47 px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
