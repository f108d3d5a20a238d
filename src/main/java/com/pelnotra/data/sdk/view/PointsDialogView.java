/*
 * Fills a Dialog with an inflated layout and takes the user through a points flow in four stages.
 * Stage 0 counts up an earned score behind a claim button, and stage 1 checks an email and a
 * verification code, then signs up. Stage 2 shows a summary with daily check-in coins, redeem and
 * share, and stage 3 plays a reward animation before going back to stage 2 or closing the dialog.
 * The Builder supplies context, dialog, stage and DataEvent, and onAttachedToWindow inflates the
 * layout and calls render, which rebinds views for the current stage. Click handlers and request
 * callbacks change stage or taskData and call render again on the same instance, while onLayout
 * sizes the dialog window to match the stage.
 */
package com.pelnotra.data.sdk.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.data.sdk.Pelnotra;
import com.pelnotra.data.sdk.data.DataEvent;
import com.pelnotra.data.sdk.data.Logger;
import com.pelnotra.data.sdk.observer.ObserverSubject;
import com.pelnotra.data.sdk.request.BaseRequest;
import com.pelnotra.data.sdk.request.CheckInPopupRequest;
import com.pelnotra.data.sdk.request.DoCheckInRequest;
import com.pelnotra.data.sdk.request.UserStateRequest;
import com.pelnotra.data.sdk.utils.DTUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 弹框view
 */

public final class PointsDialogView extends RelativeLayout {
    Context context;
    /**
     * Last window size written by onLayout; comparing against it means the dialog attributes are
     * rewritten only when the stage or display yields a new size.
     */
    private int width = 0;
    private int height = 0;
    View dialogView;
    /**
     * Current step, 0 to 3. It is read by render to pick a branch and by onLayout to pick a size;
     * any other value binds no stage content and gives a 0x0 window.
     */
    int stage = 0;
    /**
     * Set when a check-in success starts the points animation and cleared when that AnimatorSet
     * ends, so a second success arriving meanwhile is dropped.
     */
    boolean pointsAdded = false;
    /**
     * Set only when the background popup request started in stage 3 succeeds; the reward tap then
     * skips its own request.
     */
    boolean dataLoaded = false;
    /**
     * Shared by the stage 1 sign-up click handler and both of its request callbacks.
     */
    boolean emailVerified = false;
    Dialog dialog;
    /**
     * Replaced by a merged DataEvent in stages 1 and 3, so later renders and handlers read the
     * merged object rather than the Builder's original.
     */
    DataEvent taskData;


    /**
     * Copies the Builder's values and passes null attributes to the layout; dialogView stays unset
     * until onAttachedToWindow inflates it, which is also where render is first called.
     */
    public PointsDialogView(Builder builder) {
        super(builder.getContext(), null);
        context = builder.getContext();
        stage = builder.getStage();
        dialog = builder.getDialog();
        taskData = builder.getData();
    }

    /**
     * Binds the layout for the current stage and is re-entered by its own handlers after stage
     * changes. The show counter and observer get stage + 1 (stage 2 reports type "3") before the
     * null check, so a show is counted even when binding is abandoned. Each call installs fresh
     * listeners on the shared views, replacing those of the previous stage.
     */
    final void render() {
        ObserverSubject.getInstance().notifyObserver(stage + 1, "");
        HashMap<String, String> mapCount = new HashMap<>(1);
        mapCount.put("type", (stage + 1) + "");
        Pelnotra.getInstance().sendCounter("dta_show", mapCount);
        // Any one of the three being null stops binding; the dialog is dismissed if present and
        // the method returns.
        if (taskData == null || dialog == null || context == null) {
            Logger.log("Some thing is wrong: data is null | dialog is null| context is null");
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }
        // Any failure in a lookup, cast or data getter below jumps to the catch at the end, which
        // reports the stage and dismisses the dialog.
        try {
            //弹框的关闭按钮
            View imgDtClose = DTUtils.getView(dialogView, "imgDtClose", context);
            // The close button dismisses the dialog in stages 0 to 2; stage 3 hides it again
            // further down.
            imgDtClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            imgDtClose.setVisibility(View.VISIBLE);
            // One claim button serves stages 0 and 1; each render overwrites its label and its
            // click listener.
            Button btnClaim = (Button) DTUtils.getView(dialogView, "btnClaim", context);
            //第一步
            if (stage == 0) {
                // Texts go through setTextById, so an empty value from EarnPage keeps the layout's
                // default text.
                final DataEvent.EarnPage earnPage = taskData.getEarnPage();

                setTextById("tvEarn", earnPage.getEarn());
                setTextById("tvAwesome", earnPage.getAwesome());
                setTextById("tvDtRewardStr", earnPage.getRewardText());

                setTextSafely(btnClaim,earnPage.getButtonText());

                //领取
                OnClickListener onClaimClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pelnotra.getInstance().sendCounter("dta_claim");
                        stage++;
                        render();
                    }
                };
                btnClaim.setOnClickListener(onClaimClick);

                //动画
                ValueAnimator diyAnimator = ValueAnimator.ofInt(0, earnPage.getScore());
                diyAnimator.setDuration(1000);
                diyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        TextView tvDtScore = (TextView) DTUtils.getView(dialogView, "tvDtScore", context);
                        tvDtScore.setText(String.valueOf(animation.getAnimatedValue()));
                    }
                });
                diyAnimator.start();

            }
            //第二步
            View tvDtNotice = DTUtils.getView(dialogView, "tvDtNotice", context);
            if (stage == 1) {
                final DataEvent.NoticePage noticePage = taskData.getNoticePage();
                final TextView tvNotic = (TextView) DTUtils.getView(dialogView, "dt_tv_notic", context);
                final TextView tvNotic1 = (TextView) DTUtils.getView(dialogView, "dt_tv_notic1", context);
                final View rev1 = DTUtils.getView(dialogView, "revFirst", context);
                final View rev2 = DTUtils.getView(dialogView, "revSecond", context);
                final VerifacationCodeView verifacationCodeView = (VerifacationCodeView) DTUtils.getView(dialogView, "veriCode", context);

                //加载布局
                rev1.setVisibility(View.GONE);
                rev2.setVisibility(View.VISIBLE);
                tvDtNotice.setVisibility(View.VISIBLE);

                setTextSafely(tvDtNotice,noticePage.getNoticeTitle());
                setTextSafely(tvNotic,noticePage.getNotice1());
                setTextSafely(tvNotic1,noticePage.getNotice2());
                setTextSafely(btnClaim,noticePage.getButtonText());

                final EditText etCode = (EditText) DTUtils.getView(dialogView, "dt_et_code", context);
                final EditText etEmail = (EditText) DTUtils.getView(dialogView, "dt_et_email", context);
                //注册
                OnClickListener onClaimClickSend = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This flag makes repeat taps do nothing while a sign-up is in flight. It
                        // is set before the network call and cleared when the user state request or
                        // the popup request after it fails, so the user can try again.
                        if (emailVerified) {
                            return;
                        }
                        //验证邮箱格式
                        final String email = etEmail.getText().toString();
                        if (!DTUtils.isEmail(email)) {
                            Toast.makeText(context, "Email is not correct", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //验证验证码
                        String takeCode = verifacationCodeView.getCode();
                        String inputCode = etCode.getText().toString();
                        if (!inputCode.equalsIgnoreCase(takeCode)) {
                            Toast.makeText(context, "Code is not correct", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        emailVerified = true;

                        //清除焦点
                        etEmail.clearFocus();
                        etCode.clearFocus();

                        //收取键盘
                        DTUtils.closeKeybord(etEmail, context);
                        DTUtils.closeKeybord(etCode, context);


                        // The sign-up counter and observer fire as soon as local checks pass,
                        // before either request reports success.
                        Pelnotra.getInstance().sendCounter("dta_signup");
                        ObserverSubject.getInstance().notifyObserver(taskData);

                        // Two requests run in sequence. The user state request is sent with the
                        // email and "0", and only its success sends the popup request that
                        // advances to stage 2.
                        new UserStateRequest(email, "0").setListener(new BaseRequest.RequestCallback() {
                            @Override
                            public void onFailure(BaseRequest baseRequest, String msg) {
                                emailVerified = false;

                                HashMap<String, String> map = new HashMap<>(1);
                                map.put("error", msg);
                                Pelnotra.getInstance().sendCounter("dta_signup", map);
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(BaseRequest baseRequest, Map<String, String> extra) {
                                new CheckInPopupRequest().setListener(new BaseRequest.RequestCallback() {
                                    @Override
                                    public void onSuccess(BaseRequest baseRequest, Map<String, String> extra) {
                                        CheckInPopupRequest request = (CheckInPopupRequest) baseRequest;
                                        // merge builds a new DataEvent from the old data and the
                                        // returned userInfo. Email and status "2" are then set on
                                        // the result, so the redeem handler in stage 2 can read
                                        // getEmail from it.
                                        taskData = new DataEvent().merge(taskData, request.userInfo);
                                        taskData.setEmail(email);
                                        taskData.setStatus("2");
                                        // Goes from 1 to 2; render then shows the summary panel.
                                        stage++;
                                        render();
                                    }

                                    @Override
                                    public void onFailure(BaseRequest baseRequest, String msg) {
                                        emailVerified = false;
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }).send();
                            }
                        }).send();
                    }
                };


                btnClaim.setOnClickListener(onClaimClickSend);

            }
            //第三步
            if (stage == 2) {
                final DataEvent.SummaryPage summaryPage = taskData.getSummaryPage();
                // Truncates the total toward zero via ROUND_DOWN, so 1234.9 shows as 1234. The
                // one-element array lets the check-in listeners below replace the value while this
                // method's locals stay final.
                final BigDecimal[] decimals = new BigDecimal[]{new BigDecimal(summaryPage.getTotalScore()).setScale(0, BigDecimal.ROUND_DOWN)};

                //加载布局
                DTUtils.getView(dialogView, "scrThird", context).setVisibility(View.VISIBLE);
                DTUtils.getView(dialogView, "revFirst", context).setVisibility(View.GONE);
                DTUtils.getView(dialogView, "revSecond", context).setVisibility(View.GONE);
                DTUtils.getView(dialogView, "revFour", context).setVisibility(View.GONE);
                tvDtNotice.setVisibility(View.GONE);
                DTUtils.getView(dialogView, "btnClaim", context).setVisibility(View.GONE);
                DTUtils.getView(dialogView, "viewDtBack", context).setVisibility(View.GONE);

                final TextView tvDtTotalScore = (TextView) DTUtils.getView(dialogView, "tvDtTotalScore", context);
                TextView tvDtYestoday = (TextView) DTUtils.getView(dialogView, "tvDtYestoday", context);
                TextView tvDtNumber = (TextView) DTUtils.getView(dialogView, "tvDtNumber", context);
                TextView tvDtSolgan = (TextView) DTUtils.getView(dialogView, "tvDtSolgan", context);
                TextView tvDtDes = (TextView) DTUtils.getView(dialogView, "tvDtDes", context);
                TextView tvDtAppTitle = (TextView) DTUtils.getView(dialogView, "tvDtAppTit", context);
                Button btnDtRedeem = (Button) DTUtils.getView(dialogView, "btnDtRedeem", context);
                Button btnShare = (Button) DTUtils.getView(dialogView, "btnDtShare", context);

                setTextSafely(tvDtSolgan,summaryPage.getSlogan());
                setTextSafely(tvDtDes,summaryPage.getDescription());
                setTextSafely(btnShare,summaryPage.getShareText());
                setTextSafely(tvDtAppTitle,summaryPage.getAppTitle());

                setTextById("tv_dt_total_points",summaryPage.getTotalPoints());
                setTextById("tv_dt_earn_text",summaryPage.getEarnText());
                setTextById("tv_dt_ranking",summaryPage.getRanking());
                setTextSafely(btnDtRedeem,summaryPage.getRedeemText());

                tvDtTotalScore.setText(decimals[0].toPlainString());
                // An empty unit falls back to " points", otherwise a space is prefixed. The
                // yesterday score is cast to int, so 12.7 with unit "pts" shows "12 pts".
                String sUnit = TextUtils.isEmpty(summaryPage.getPointsUnit())? " points":(" "+summaryPage.getPointsUnit());
                tvDtYestoday.setText(String.format("%s%s", (int) summaryPage.getYesterdayScore(),sUnit));
                tvDtNumber.setText(String.format("No.%s", summaryPage.getNumber()));


                // Opens the register page in a viewer with the current taskData email placed in
                // the query.
                btnDtRedeem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pelnotra.getInstance().sendCounter("dta_redeem");
                        String url = String.format("https://points.example/#/register?email=%s", taskData.getEmail());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    }
                });

                //签到
                final List<Logger> coins = taskData.getCoins();
                final ScrollGridView listDtCoin = (ScrollGridView) DTUtils.getView(dialogView, "listDtCoin", context);
                final CoinListAdapter coinListAdapter = new CoinListAdapter(context, coins);

                coinListAdapter.setOnCoinClickListener(new CoinListAdapter.OnCoinClickListener() {
                    @Override
                    public void onCoinClick(int position) {
                        // The map starts with the tapped coin's days; on failure the error is
                        // added to the same map and the counter is sent a second time.
                        final Logger coin = coins.get(position);
                        final HashMap<String, String> map = new HashMap<>(2);
                        map.put("days",coin.days);
                        Pelnotra.getInstance().sendCounter("dta_check", map);
                        // Taps are not guarded, so each tap sends its own check-in request; only
                        // the success path is gated by pointsAdded.
                        new DoCheckInRequest().setListener(new BaseRequest.RequestCallback() {
                            @Override
                            public void onSuccess(BaseRequest baseRequest, Map<String, String> extra) {
                                if (pointsAdded) {
                                    return;
                                }
                                pointsAdded = true;

                                // tvDtAdd shows "+N Points" and fades out. Then the total counts
                                // up by N, and finally the label is hidden.
                                final TextView tvDtAdd = ((TextView) DTUtils.getView(dialogView, "tvDtAdd", context));
                                tvDtAdd.setText(String.format("+%s Points", coin.points));
                                ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(tvDtAdd, "alpha", 1.0F, 0.0F);
                                fadeAnimator.setDuration(1500L);
                                fadeAnimator.setInterpolator(new AccelerateInterpolator());
                                fadeAnimator.addListener(new ViewVisibilityListener(tvDtAdd));
                                // coin.points must be a plain integer string here, or parseInt
                                // throws inside this callback.
                                ValueAnimator acceAnimator = ValueAnimator.ofInt(0, Integer.parseInt(coin.points));
                                acceAnimator.setDuration(600L);
                                // Holds the last animated value so only the growth is added. For 5
                                // points with updates 0, 2 and 5, the total grows by 0, 2 and 3,
                                // which is exactly 5 in all.
                                final int[] shown = {0};
                                acceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    public void onAnimationUpdate(ValueAnimator animator) {
                                        // Each update adds what the animator's value grew by since
                                        // the last update to the held total and shows it.
                                        decimals[0] = decimals[0].add(new BigDecimal(((Integer) animator.getAnimatedValue()) - shown[0]));
                                        shown[0] = (Integer) animator.getAnimatedValue();
                                        tvDtTotalScore.setText(decimals[0].toPlainString());
                                    }
                                });
                                // Once the count-up starts, the coin is marked with pending 0 and
                                // the adapter is reset to redraw the grid. The running total is
                                // then written back to summaryPage, the check-in is applied to
                                // taskData and observers are notified.
                                acceAnimator.addListener(new ViewVisibilityListener(tvDtAdd) {
                                    public void onAnimationEnd(Animator animator) {
                                        super.onAnimationEnd(animator);
                                        tvDtTotalScore.setText(decimals[0].toPlainString());
                                    }

                                    public void onAnimationStart(Animator animator) {
                                        super.onAnimationStart(animator);

                                        coin.pending = 0;
                                        listDtCoin.setAdapter(coinListAdapter);

                                        summaryPage.setTotalScore(decimals[0].doubleValue());
                                        //更新券数据
                                        taskData.applyCheckIn(coin);


                                        ObserverSubject.getInstance().notifyObserver(taskData);

                                    }
                                });
                                // The count-up plays only after the fade. AnimatorSet.setDuration
                                // applies 2100 ms to each child, so both run for that length in
                                // turn instead of their own durations.
                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.play(acceAnimator).after(fadeAnimator);
                                animatorSet.setDuration(2100L);
                                // Built with keepVisible false, but the override replaces the base
                                // end handling: it hides tvDtAdd and clears pointsAdded so the
                                // next check-in success can animate.
                                animatorSet.addListener(new ViewVisibilityListener(tvDtAdd, false) {
                                    public void onAnimationEnd(Animator animator) {
                                        tvDtAdd.setVisibility(View.GONE);
                                        pointsAdded = false;
                                    }
                                });
                                animatorSet.start();

                            }

                            @Override
                            public void onFailure(BaseRequest baseRequest, String msg) {
                                map.put("error",msg);
                                Pelnotra.getInstance().sendCounter("dta_check", map);
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }).send();
                    }
                });

                // First adapter binding; the start listener above sets it again after each
                // check-in so the changed coin redraws.
                listDtCoin.setAdapter(coinListAdapter);

                //分享
                btnShare.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pelnotra.getInstance().sendCounter("dta_invite");
                        String code = summaryPage.getInvitationCode();
                        String url = String.format("https://points.example/#/login?invitationCode=%s", code);

                        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", url);
                        if (cmb != null) {
                            cmb.setPrimaryClip(clip);
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Data invitation");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                        sendIntent.setClipData(clip);
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent shareIntent = Intent.createChooser(sendIntent, "The link has been copied，share it to:");
                        context.startActivity(shareIntent);
                    }
                });

                //加载App列表
                HorizontalListView hlv = (HorizontalListView) DTUtils.getView(dialogView, "listDtApp1", context);
                hlv.setAdapter(new AppIconAdapter(context, taskData.getApps()));
            }

            //第四部
            if (stage == 3) {
                taskData.setStatus("2");
                new CheckInPopupRequest().setListener(new BaseRequest.RequestCallback() {
                    @Override
                    public void onSuccess(BaseRequest baseRequest, Map<String, String> extra) {
                        CheckInPopupRequest request = (CheckInPopupRequest) baseRequest;
                        taskData = new DataEvent().merge(taskData, request.userInfo);
                        dataLoaded = true;
                    }

                    @Override
                    public void onFailure(BaseRequest baseRequest, String msg) {

                    }
                }).send();

                // Observers receive taskData as it stands at this point in render.
                ObserverSubject.getInstance().notifyObserver(taskData);
                final DataEvent.ResultPage resultPage = taskData.getResultPage();
                // 加载界面
                DTUtils.getView(dialogView, "revFour", context).setVisibility(View.VISIBLE);
                DTUtils.getView(dialogView, "revFirst", context).setVisibility(View.GONE);
                tvDtNotice.setVisibility(View.GONE);
                DTUtils.getView(dialogView, "btnClaim", context).setVisibility(View.GONE);
                DTUtils.getView(dialogView, "viewDtBack", context).setVisibility(View.GONE);
                // Without the close button, stage 3 ends only through the reward tap or the
                // progress bar finishing.
                imgDtClose.setVisibility(View.GONE);

                final View rewardImage = DTUtils.getView(dialogView, "imgDtReward", context);
                final View coin1 = DTUtils.getView(dialogView, "imgDtCoin1", context);
                final View coin2 = DTUtils.getView(dialogView, "imgDtCoin2", context);
                final View coin3 = DTUtils.getView(dialogView, "imgDtCoin3", context);
                final TextView rewardText = (TextView) DTUtils.getView(dialogView, "tvDtReward", context);
                final View coinText = DTUtils.getView(dialogView, "tvDtCoin", context);
                final CircleProgressBar progressBar = (CircleProgressBar) DTUtils.getView(dialogView, "circleDtBar", context);
                progressBar.applyDefaultStrokeWidth(3);


                rewardText.setText(resultPage.getRewardText());

                // Tapping the reward leaves stage 3 for stage 2, using already loaded data or
                // fetching it first. If that fetch fails, nothing happens and the dialog stays
                // until the progress bar ends.
                rewardImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pelnotra.getInstance().sendCounter("dta_checkin");
                        if (dataLoaded) {
                            // The progress animation is cancelled before going back to stage 2;
                            // its listener dismisses the dialog on end only when its cancel
                            // callback has not run.
                            progressBar.cancelAnimation();
                            stage = 2;
                            render();
                        } else {
                            new CheckInPopupRequest().setListener(new BaseRequest.RequestCallback() {
                                @Override
                                public void onSuccess(BaseRequest baseRequest, Map<String, String> extra) {
                                    CheckInPopupRequest request = (CheckInPopupRequest) baseRequest;
                                    taskData = new DataEvent().merge(taskData, request.userInfo);
                                    progressBar.cancelAnimation();
                                    stage = 2;
                                    render();
                                }

                                @Override
                                public void onFailure(BaseRequest baseRequest, String msg) {

                                }
                            }).send();
                        }
                    }
                });

                //弹性动画
                AnimatorSet rewardAnimatorSet = new AnimatorSet();
                rewardAnimatorSet.play(ObjectAnimator.ofFloat(rewardImage, "scaleX", 0.0F, 1.0F)).with(ObjectAnimator.ofFloat(rewardImage, "scaleY", 0.0F, 1.0F));
                rewardAnimatorSet.setDuration(1500L);
                // Set by the progress listener's cancel callback and checked in its end callback;
                // the array makes it writable from inside the anonymous class.
                final boolean[] canceled = {false};
                rewardAnimatorSet.addListener(new ViewVisibilityListener(rewardImage) {
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        progressBar.startAnimation(5000, new ViewVisibilityListener(progressBar){
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                canceled[0] = true;

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(!canceled[0]){
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });

                rewardAnimatorSet.setInterpolator(new BounceInterpolator());
                rewardAnimatorSet.start();

                //金币动画
                Handler handler = new Handler(Looper.getMainLooper());
                final int points = resultPage.getCoinCount();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Counts the coin text from 0 to the result page's coin count in 530 ms,
                        // speeding up toward the end.
                        ValueAnimator acceAnimator = ValueAnimator.ofInt(0, points);
                        acceAnimator.setInterpolator(new AccelerateInterpolator(1.1F));
                        acceAnimator.setDuration(530L);
                        acceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animator) {
                                ((TextView) coinText).setText(String.valueOf(animator.getAnimatedValue()));
                            }
                        });
                        acceAnimator.start();
                    }
                }, 870L);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        ObjectAnimator om = ObjectAnimator.ofFloat(coin1, "alpha", 0.0F, 1.0F);
                        om.setDuration(500L);
                        om.addListener(new ViewVisibilityListener(coin1));
                        om.setInterpolator(new AccelerateInterpolator());
                        om.start();

                    }
                }, 1200L);


                handler.postDelayed(new Runnable() {
                    public void run() {
                        ObjectAnimator om = ObjectAnimator.ofFloat(coin2, "alpha", 0.0F, 1.0F);
                        om.setDuration(500L);
                        om.addListener(new ViewVisibilityListener(coin2));
                        om.setInterpolator(new AccelerateInterpolator());
                        om.start();
                        ObjectAnimator txtOM = ObjectAnimator.ofFloat(rewardText, "alpha", 0.0F, 1.0F);
                        txtOM.setDuration(500L);
                        txtOM.addListener(new ViewVisibilityListener(rewardText));
                        txtOM.setInterpolator(new AccelerateInterpolator());
                        txtOM.start();
                    }
                }, 1250L);


                handler.postDelayed(new Runnable() {
                    public void run() {
                        ObjectAnimator om = ObjectAnimator.ofFloat(coin3, "alpha", 0.0F, 1.0F);
                        om.setDuration(500L);
                        om.setInterpolator(new AccelerateInterpolator());
                        om.addListener(new ViewVisibilityListener(coin3));
                        om.start();
                    }
                }, 1000L);

            }
        } catch (Exception e) {
            // The error report here carries the 0-based stage, while the show report at the top of
            // render carries stage + 1.
            e.printStackTrace();
            ObserverSubject.getInstance().notifyObserver(stage, e.getLocalizedMessage());
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Does nothing for null or empty text or a null view, and a view that is not a TextView fails
     * silently, so the layout's own text remains.
     */
    private static void setTextSafely(View textView, String text) {
        try {
            if(!TextUtils.isEmpty(text) && textView != null){
                ((TextView)textView).setText(text);
            }
        }catch (Exception ignore){}
    }

    /**
     * Failures in the lookup are also swallowed, so a missing id leaves one text unset instead of
     * aborting the whole render the way direct lookups do.
     */
    private void setTextById(String id, String text) {
        try {
            View view = DTUtils.getView(dialogView, id, context);
            setTextSafely(view,text);
        }catch (Exception ignore){}
    }

    /**
     * Each attach inflates a new layout by name and binds it with render before adding it as a
     * full-size child. If binding fails, the error is reported with the stage and the dialog is
     * dismissed.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            dialogView = DTUtils.getView("dt_point_dialog", context);
            render();
            addView(dialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            ObserverSubject.getInstance().notifyObserver(stage, e.getLocalizedMessage());
            if (dialog != null) {
                dialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the inflated children; a later attach inflates and binds a fresh layout.
        removeAllViews();
    }

    /**
     * Sizes the dialog window from the display size on each layout pass. Portrait 1080x1920 gives
     * 756x889 for stages 0 and 1 (756*20/17), 972x1620 for stage 2 and 600x600 for stage 3.
     * Landscape 1920x1080 gives 756x864, 972x972 and 600x600.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);

                int w;
                int h;
                if (size.x < size.y) {// 竖屏
                    if (stage == 0 || stage == 1) {
                        w = size.x * 7 / 10;
                        h = w * 20 / 17;
                    } else if (stage == 2) {
                        w = size.x * 9 / 10;
                        h = w * 5 / 3;
                    } else if (stage == 3) {
                        w = size.x * 5 / 9;
                        h = w;
                    } else {
                        w = 0;
                        h = 0;
                    }
                    // Returns early when the size is unchanged, so window attributes are written
                    // only when the stage or display gives a new size.
                    if (w == width && h == height) {
                        return;
                    }
                    width = w;
                    height = h;
                } else { //横屏
                    if (stage == 0 || stage == 1) {
                        w = size.y * 7 / 10;
                        h = size.x * 9 / 20;
                    } else if (stage == 2) {
                        h = size.y * 9 / 10;
                        w = h;
                    } else if (stage == 3) {
                        h = size.y * 5 / 9;
                        w = h;
                    } else {
                        h = 0;
                        w = 0;
                    }
                    if (w == width && h == height) {
                        return;
                    }
                    width = w;
                    height = h;
                }

                // The dialog window is the one resized, not this view; a missing window leaves the
                // stored size updated but unapplied.
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    window.setAttributes(layoutParams);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Shows its target and disables clicks when an animation starts, and re-enables clicks when it
     * ends. With keepVisible false it also hides the target at the end. Subclasses above call
     * super so this handling still runs, except the AnimatorSet listener, which replaces the end
     * handling.
     */
    class ViewVisibilityListener implements Animator.AnimatorListener {
        private View target;
        /**
         * Defaults to true, so the one-argument constructor leaves the target visible after the
         * animation.
         */
        private boolean keepVisible = true;

        public ViewVisibilityListener(View target) {
            this.target = target;
        }

        public ViewVisibilityListener(View target, boolean keepVisible) {
            this.target = target;
            this.keepVisible = keepVisible;
        }

        public void onAnimationStart(Animator animator) {
            if (target != null) {
                target.setVisibility(View.VISIBLE);
                target.setClickable(false);
            }

        }

        public void onAnimationEnd(Animator animator) {
            if (target != null) {
                target.setClickable(true);
                if (!keepVisible) {
                    target.setVisibility(View.GONE);
                }
            }

        }

        public void onAnimationCancel(Animator animator) {
        }

        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Fluent holder for the values the view constructor copies. Only the context is required; a
     * null dialog or data passes through, and render then stops binding and dismisses the dialog
     * when one is present.
     */
    public static final class Builder {
        private Context dialogContext;
        private Dialog dialog;
        private DataEvent data;

        private int stage;

        public Builder() {
        }

        public final Builder setStage(int stage) {
            this.stage = stage;
            return this;
        }

        public final Builder setDialog(Dialog dialog) {
            this.dialog = dialog;
            return this;
        }

        public final Builder setContext(Context dialogContext) {
            this.dialogContext = dialogContext;
            return this;
        }

        public final Builder setData(DataEvent data) {
            this.data = data;
            return this;
        }

        public final Context getContext() {
            return this.dialogContext;
        }

        public final int getStage() {
            return this.stage;
        }

        public final Dialog getDialog() {
            return this.dialog;
        }

        public final DataEvent getData() {
            return this.data;
        }

        public final PointsDialogView build() {
            // Returns null when no context was set, so callers must check the result before adding
            // it to a dialog.
            return this.dialogContext == null ? null : new PointsDialogView(this);
        }
    }
}
