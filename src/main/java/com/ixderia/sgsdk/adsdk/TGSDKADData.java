package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.data.ITGDATASDK;
import com.ixderia.sgsdk.tgsdklib.data.ITGDataPayListener;
import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.data.DataEvent;
import com.pelnotra.data.sdk.observer.ObserverListener;
import com.pelnotra.data.sdk.observer.ObserverSubject;
import com.pelnotra.data.sdk.request.BaseRequest;
import com.pelnotra.data.sdk.request.CheckInPopupRequest;
import com.pelnotra.data.sdk.request.ConfirmConsumeRequest;
import com.pelnotra.data.sdk.request.ConsumeCreditsRequest;
import com.pelnotra.data.sdk.request.HintsRequest;
import com.pelnotra.data.sdk.view.PointsDialogView;

import java.util.Map;

/**
 * The data plugin: joins the points SDK to TGSDKAD. After an ad closes it opens the points dialog
 * at the stage the user's data gives, and it answers the points and pay calls.
 */
public class TGSDKADData implements ITGDATASDK, ObserverListener {
    private static final String NAME = "data";

    private ITGADListener adListener = null;
    private ITGDataPayListener payListener = null;
    /**
     * The user's data as the server or the open dialog last gave it.
     */
    private DataEvent data = null;
    /**
     * Why the open dialog could not draw a page; null while it draws.
     */
    private String pageError = null;

    @Override
    public void setADListener(ITGADListener listener) {
        this.adListener = listener;
    }

    @Override
    public void setDataPayListener(ITGDataPayListener listener) {
        this.payListener = listener;
    }

    /**
     * The points requests send the ad SDK's app id, and the ad server's id of this device.
     */
    @Override
    public void preload(Activity activity, TGSDKAD ad, TGSDKADConfig config, ITGPreloadListener preloadListener) {
        Pelnotra.getInstance().appId = TGSDK.getInstance().appID;
        Pelnotra.getInstance().deviceId = TGSDK.getInstance().tgid;
    }

    /**
     * A user who has signed up (status "2") gets the result page, anyone else the earn page.
     */
    @Override
    public void show(final Activity activity, TGSDKAD ad, TGSDKADConfig config) {
        new HintsRequest().setListener(new BaseRequest.RequestCallback() {
            @Override
            public void onSuccess(BaseRequest request, Map<String, String> extra) {
                data = new DataEvent().merge(null, ((HintsRequest) request).userInfo);
                openDialog(activity, "2".equals(data.getStatus()) ? 3 : 0);
            }

            @Override
            public void onFailure(BaseRequest request, String message) {
                adListener.onShowFailed(NAME, message);
            }
        }).send();
    }

    private void openDialog(Activity activity, int stage) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new PointsDialogView.Builder().setContext(activity).setDialog(dialog)
                .setData(data).setStage(stage).build());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ObserverSubject.getInstance().remove(TGSDKADData.this);
                if (pageError == null) {
                    adListener.onADClose(NAME);
                } else {
                    adListener.onShowFailed(NAME, pageError);
                }
            }
        });
        pageError = null;
        ObserverSubject.getInstance().add(this);
        dialog.show();
    }

    @Override
    public void observerUpdata(DataEvent dataEvent) {
        data = dataEvent;
    }

    /**
     * A page that is drawn comes with an empty message, one that could not be drawn with the
     * reason, and the dialog then closes itself.
     */
    @Override
    public void observerUpdate(int type, String message) {
        if (!TextUtils.isEmpty(message)) {
            pageError = message;
        } else {
            adListener.onShowSuccess(NAME);
        }
    }

    /**
     * The server knows the points only of a user who has signed up.
     */
    @Override
    public void checkPoints() {
        new CheckInPopupRequest().setListener(new BaseRequest.RequestCallback() {
            @Override
            public void onSuccess(BaseRequest request, Map<String, String> extra) {
                DataEvent points = new DataEvent().merge(null, ((CheckInPopupRequest) request).userInfo);
                payListener.onReceivePoints(String.valueOf((long) points.getSummaryPage().getTotalScore()));
            }

            @Override
            public void onFailure(BaseRequest request, String message) {
                TGSDKUtil.warning("checkPoints: " + message);
            }
        }).send();
    }

    @Override
    public void checkPay(String orderId) {
        confirm(orderId);
    }

    /**
     * Creates the order, then confirms it.
     */
    @Override
    public void dataPay(double amount, String customInfo) {
        new ConsumeCreditsRequest(amount, customInfo, data == null ? null : data.getEmail()).setListener(new BaseRequest.RequestCallback() {
            @Override
            public void onSuccess(BaseRequest request, Map<String, String> order) {
                payListener.onOrderCreated(order.get("transactionId"), order.get("userData"));
                confirm(order.get("transactionId"));
            }

            @Override
            public void onFailure(BaseRequest request, String message) {
                payListener.onOrderCreateFailed(message);
            }
        }).send();
    }

    private void confirm(final String orderId) {
        new ConfirmConsumeRequest(orderId).setListener(new BaseRequest.RequestCallback() {
            @Override
            public void onSuccess(BaseRequest request, Map<String, String> extra) {
                payListener.onPaySuccess(orderId);
            }

            @Override
            public void onFailure(BaseRequest request, String message) {
                payListener.onPayFailed(orderId, message);
            }
        }).send();
    }
}
