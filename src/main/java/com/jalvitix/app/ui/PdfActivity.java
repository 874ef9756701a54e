/*
 * Activity that hosts a PdfFragment, restarts itself once storage permissions are granted, and
 * clears the shared page content only when it is really destroyed.
 */
package com.jalvitix.app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Utils;

public class PdfActivity extends AbstractActivity {
    @Override
    Fragment getFragment() {
        return new PdfFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request from PdfWebViewClient is handled. An empty grantResults array
        // counts as granted, because the loop never sets the flag to false.
        if (requestCode == PdfWebViewClient.READ_WRITE_EXTERNAL_PERMISSION_REQUEST_CODE) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // Permiso concedido, re-abrir la activity
                Intent intent = new Intent(this, PdfActivity.class);
                startActivity(intent);
            } else {
                Utils.showBottomMenuToast(getString(R.string.needStoragePermissions), false);
            }
            // This instance finishes either way: on a grant a fresh PdfActivity replaces it, and
            // on a denial a toast shows the reason.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A rotation recreates the screen, which still needs the page.
        if (!isChangingConfigurations()) MyApplication.pdfHtmlContent = null;
        super.onDestroy();
    }
}
