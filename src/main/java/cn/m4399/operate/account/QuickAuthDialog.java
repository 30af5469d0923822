/*
 * Shows a dialog listing the candidate accounts for quick login and lets the user log in with one
 * of them. The title and accounts come from the constructor. onCreate sets the header text using
 * the account count, binds the list through AlAdapter with one QuickAuthViewHolder per row, and
 * wires each row's login button to call login on that account and then close the dialog. The close
 * icon cancels the dialog, which fires whatever cancel listener the caller has installed.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.UserAccount;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

/**
 * Quick login dialog.
 */

class QuickAuthDialog extends AlertDialog {
    private final String title;
    /**
     * The click handler reads this list by adapter position, so its order must match the rows the
     * adapter shows.
     */
    private final List<UserAccount> accounts;

    public QuickAuthDialog(Context context, String title, List<UserAccount> accounts) {
        super(context, Res.style("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.accounts = accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("m4399_ope_quick_auth"));

        ((TextView) findViewById(Res.id("m4399_ope_id_tv_title"))).setText(title);
        ((TextView) findViewById(Res.id("m4399_ope_id_tv_content")))
                .setText(Res.getString(Res.string("m4399_ope_account_quick_auth_choice_tip"),
                        accounts.size()));

        ListView listView = (ListView) findViewById(Res.id("m4399_ope_id_lv"));
        // Footer with bottom padding below the list
        ViewGroup pAdding = new LinearLayout(getContext());
        // Converts 20dp to pixels at the current density; for example, at density 3.0 this gives
        // 60.0, which is cast to 60 px of bottom padding.
        pAdding.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                getContext().getResources().getDisplayMetrics()));
        // The footer is added before setAdapter, because ListView on platforms before KitKat
        // throws if a footer is added after an adapter is set.
        listView.addFooterView(pAdding);

        listView.setAdapter(new AlAdapter<UserAccount>(listView, accounts,
                QuickAuthViewHolder.class, Res.layout("m4399_ope_quick_auth_item")) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row and binds it through the view
                // holder; the click listener is set again on every call, so a recycled row always
                // logs in the account at its current position.
                convertView = super.getView(position, convertView, parent);
                convertView.findViewById(Res.id("m4399_ope_id_tv_login")).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // login runs before dismiss. Because dismiss does not fire the
                                // OnCancelListener, choosing an account produces no cancelled
                                // result.
                                QuickAuthDialog.this.accounts.get(position).login();
                                QuickAuthDialog.this.dismiss();
                            }
                        });

                return convertView;
            }
        });

        findViewById(Res.id("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel both dismisses the dialog and fires the OnCancelListener; QuickLoginFlow
                // uses that listener to report a user-cancelled result.
                cancel();
            }
        });
    }

    private static class QuickAuthViewHolder extends AlViewHolder<UserAccount> {
        private NetworkImageView avatarView;
        private TextView titleView;
        private TextView latestLabelView;

        @Override
        protected void initView(View convertView) {
            avatarView = (NetworkImageView) convertView.findViewById(Res.id("m4399_ope_id_img_avatar"));
            titleView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_title"));
            latestLabelView = (TextView) convertView.findViewById(Res.id("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bind(int position, UserAccount user) {
            // A new loader is built on every bind. It sends a referer header and shows the default
            // avatar both while loading and on error.
            NetworkImageLoader.newInstance(3)
                    .url(user.getAvatarUrl())
                    .extraHeaders("referer", "4399")
                    .defaultImageResId(Res.drawable("m4399_ope_avatar_default"))
                    .errorImageResId(Res.drawable("m4399_ope_avatar_default"))
                    .transformer(new NetworkImageLoader.Transformer() {
                        @Override
                        public Drawable transform(BitmapDrawable drawable) {
                            Bitmap bitmap = drawable.getBitmap();
                            RoundedBitmapDrawable roundDrawable =
                                    RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
                            // A corner radius equal to the bitmap width is at least half of either
                            // side of a square image, so the avatar is drawn fully round; for
                            // example, a 96-px-wide bitmap gets radius 96.
                            roundDrawable.setCornerRadius(bitmap.getWidth());
                            roundDrawable.setAntiAlias(true);
                            roundDrawable.setDither(true);
                            return roundDrawable;
                        }
                    })
                    .into(avatarView);
            titleView.setText(user.getName());
            // Only row 0 shows the label. INVISIBLE rather than GONE keeps the label's space, so
            // every row keeps the same layout.
            latestLabelView.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
