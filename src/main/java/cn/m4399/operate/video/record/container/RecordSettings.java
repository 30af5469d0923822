/*
 * Stores the screen-recording preferences and shows the dialog that edits them. SdkPreference
 * holds two values: the selected duration under a fixed key, and a voice on/off flag under a key
 * tied to the user's uid. The static getters are read elsewhere, for example when a recorder
 * starts. showSettings opens SettingsDialog. Its grid saves the duration on each tap, and its
 * switch flips the voice flag and redraws its background from the stored value.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * Built once, when the class is first loaded, so it carries the uid the user model held at
     * that moment and keeps the flag per user.
     */
    private static final String voiceSwitchKey = "key_voice_switch_" + ProviderHub.getInstance().getUserModel().uid;

    /**
     * Returns the stored value, or 30 if none was saved; SettingsDialog only ever stores 30, 60,
     * 120 or 180.
     */
    public static int getSelectedDuration() {
        return SdkPreference.get("key_select_duration_item", 30);
    }

    /**
     * Defaults to true, so the microphone is used until the user turns it off.
     */
    public static boolean isVoiceEnabled() {
        return SdkPreference.get(voiceSwitchKey, true);
    }

    /* package */ static void showSettings(Activity activity) {
        // A fresh Builder is used on each call; the dialog's constructor sets its layout and
        // width.
        new SettingsDialog(activity, new AbsDialog.Builder()).show();
    }

    private static class SettingsDialog extends AbsDialog {
        public SettingsDialog(Context context, AbsDialog.Builder builder) {
            super(context, builder
                    .layout(Res.layout("m4399_record_set_main_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium")));
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            setOwnerActivity((Activity) context);
        }

        /**
         * With toggle true it flips the stored flag, and an absent flag counts as true, so the
         * first flip stores false. With false it only reads. Either way it returns the value now
         * stored.
         */
        private boolean toggleVoice(boolean toggle) {
            if (toggle) {
                SdkPreference.set(voiceSwitchKey, !SdkPreference.get(voiceSwitchKey, true));
            }
            return isVoiceEnabled();
        }

        @Override
        protected void bindContent() {
            applyWidth();
        }

        @Override
        protected void bindExtras() {
            // These are the fixed choices, and the list order is the grid order, so the click
            // listener's position indexes straight into this list.
            final List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);
            GridView gridView = findViewById(Res.id("m4399_record_setting_durations"));
            final AlAdapter<Integer> adapter = new AlAdapter<>(gridView, durations,
                    DurationViewHolder.class, Res.layout("m4399_record_set_duration_item"));
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setItemChecked(position);
                    // Saved at once on tap, with no confirm step, so leaving through the quit
                    // button keeps the choice.
                    SdkPreference.set("key_select_duration_item", durations.get(position).intValue());
                }
            });
            // Marks the cell whose value equals the saved duration; the Integer is unboxed, so it
            // matches by value. If the saved value is none of the four, no cell matches.
            adapter.setDefaultItem(new Prediction<Integer>() {
                @Override
                public boolean test(Integer it) {
                    return it == getSelectedDuration();
                }
            });
            setOnClick(Res.id("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setOnClick(Res.id("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips and persists the flag, then paints the switch from the returned stored
                    // value rather than from a local copy.
                    boolean open = toggleVoice(true);
                    findViewById(Res.id("m4399_record_id_micro_switch")).setBackgroundResource(
                            Res.drawable(open ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off")
                    );
                }
            });
            // Init the voice state.
            boolean isOn = toggleVoice(false);
            findViewById(Res.id("m4399_record_id_micro_switch")).setBackgroundResource(
                    Res.drawable(isOn ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off")
            );
        }
    }

    private static class DurationViewHolder extends AlViewHolder<Integer> {
        TextView durationText;

        @Override
        protected void initView(View root) {
            durationText = root.findViewById(Res.id("m4399_item_view_container"));
        }

        @Override
        protected void bind(int position, Integer data) {
            // Fills the localized item string with the integer as its format argument, so 60
            // appears wherever that string places it.
            durationText.setText(Res.getString(Res.string("m4399_record_setting_duration_item"), data));
        }
    }
}
