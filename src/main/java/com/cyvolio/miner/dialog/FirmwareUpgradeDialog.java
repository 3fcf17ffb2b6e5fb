package com.cyvolio.miner.dialog;

import android.content.Context;

import com.cyvolio.miner.R;

/**
 * Offers a miner's new firmware: its version and what is new, with "cancel" and "upgrade" buttons
 * that give way to the upgrade's progress.
 */
public class FirmwareUpgradeDialog extends AppUpdateDialog {

    public FirmwareUpgradeDialog(Context context) {
        // The firmware layout must carry the shared ids looked up in the parent constructor as
        // well.
        super(context, R.layout.firmware_upgrade_dialog, R.id.firmware_dlg_content_title,
                R.id.firmware_new_features, R.string.firmware_upgrade_dlg_content_title);
    }
}
