/*
 * Runs on the UI thread after RedirectResolver, dismissing its dialog and passing its possibly
 * rewritten arguments to downloadApp.
 */
package cn.m4399.operate;

class ResolveCallback implements Runnable {
    final RedirectResolver owner;

    ResolveCallback(RedirectResolver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialog.dismiss();

        ActionLauncher.downloadApp(owner.activity, owner.object, owner.autoDownload);
    }
}
