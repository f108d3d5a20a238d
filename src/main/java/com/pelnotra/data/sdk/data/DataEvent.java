/*
 * Turns the points server's JSON replies into the state the points dialog draws. merge copies the
 * previous state, then replaces each page, the coin days and the app list that the new reply
 * carries, and returns the same object. Each page class reads its keys once in its constructor and
 * keeps them fixed, except SummaryPage's total, which applyCheckIn raises when a check-in goes
 * through. Missing string keys read as "" and missing numbers as 0, so a page built from a sparse
 * object still returns non-null strings.
 */
package com.pelnotra.data.sdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the points dialog shows, read from the JSON of the hints and check-in popup replies.
 */
public final class DataEvent {
    private String email = "";
    private String status = "";
    private EarnPage earnPage;
    private NoticePage noticePage;
    private SummaryPage summaryPage;
    private ResultPage resultPage;
    /**
     * These start empty rather than null, so getCoins and getApps can be iterated before any reply
     * has listed days or apps.
     */
    private List<Logger> coins = new ArrayList<>();
    private List<AppInfo> apps = new ArrayList<>();

    /**
     * Starts from what old holds (old may be null) and takes every part the reply carries, so a
     * reply with only some of the pages keeps the others. The reply's "state" is the status.
     */
    public DataEvent merge(DataEvent old, JSONObject json) {
        // This copies references, not contents. The new event and old share the same page objects
        // and, unless this reply replaces them, the same coin and app lists, so a Logger changed
        // through one is seen through the other.
        if (old != null) {
            email = old.email;
            status = old.status;
            earnPage = old.earnPage;
            noticePage = old.noticePage;
            summaryPage = old.summaryPage;
            resultPage = old.resultPage;
            coins = old.coins;
            apps = old.apps;
        }
        // The current value is the fallback, so the old email and status stay when the reply lacks
        // the key. For example, old status "1" and a reply with no "state" leaves "1".
        email = json.optString("email", email);
        status = json.optString("state", status);
        // Each page is rebuilt whole from its sub-object, never patched field by field. An absent
        // or non-object key leaves the previous page, which is null on a first merge.
        JSONObject page = json.optJSONObject("earnPage");
        if (page != null) {
            earnPage = new EarnPage(page);
        }
        page = json.optJSONObject("noticePage");
        if (page != null) {
            noticePage = new NoticePage(page);
        }
        page = json.optJSONObject("summaryPage");
        if (page != null) {
            summaryPage = new SummaryPage(page);
        }
        page = json.optJSONObject("resultPage");
        if (page != null) {
            resultPage = new ResultPage(page);
        }
        // A present "coins" array replaces the whole list, so an empty array clears the days while
        // an absent key keeps them. Day numbers and points stay strings.
        JSONArray days = json.optJSONArray("coins");
        if (days != null) {
            coins = new ArrayList<>();
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i);
                Logger coin = new Logger();
                coin.days = day.optString("days");
                coin.points = day.optString("points");
                // Only these three keys are read from each day object, and pending reads 0 when it
                // is missing.
                coin.pending = day.optInt("pending");
                coins.add(coin);
            }
        }
        // Same rule as coins: a present array, even an empty one, replaces the list.
        JSONArray list = json.optJSONArray("apps");
        if (list != null) {
            apps = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                apps.add(new AppInfo(list.optJSONObject(i)));
            }
        }
        return this;
    }

    /**
     * A check-in the server has taken: the day stops pending and its points join the total.
     */
    public void applyCheckIn(Logger day) {
        // This needs a summary page from an earlier merge and points that parse as a whole number.
        // For example, total 120.0 and points "20" give 140.0, and the day's pending becomes 0, so
        // CoinListAdapter stops forwarding taps on it.
        day.pending = 0;
        summaryPage.setTotalScore(summaryPage.getTotalScore() + Integer.parseInt(day.points));
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public EarnPage getEarnPage() {
        return earnPage;
    }

    public NoticePage getNoticePage() {
        return noticePage;
    }

    public SummaryPage getSummaryPage() {
        return summaryPage;
    }

    public ResultPage getResultPage() {
        return resultPage;
    }

    public List<Logger> getCoins() {
        return coins;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    /**
     * Stage 0: the points the ad earned and the claim button.
     */
    public static final class EarnPage {
        private final String earn;
        private final String awesome;
        private final String rewardText;
        private final String buttonText;
        private final int score;

        /**
         * Only merge builds this, and score is 0 when the key is missing.
         */
        EarnPage(JSONObject json) {
            earn = json.optString("earn");
            awesome = json.optString("awesome");
            rewardText = json.optString("rewardText");
            buttonText = json.optString("buttonText");
            score = json.optInt("score");
        }

        public String getEarn() {
            return earn;
        }

        public String getAwesome() {
            return awesome;
        }

        public String getRewardText() {
            return rewardText;
        }

        public String getButtonText() {
            return buttonText;
        }

        public int getScore() {
            return score;
        }
    }

    /**
     * Stage 1: the sign-up with email and code.
     */
    public static final class NoticePage {
        private final String noticeTitle;
        private final String notice1;
        private final String notice2;
        private final String buttonText;

        /**
         * Every text reads "" when its key is missing.
         */
        NoticePage(JSONObject json) {
            noticeTitle = json.optString("noticeTitle");
            notice1 = json.optString("notice1");
            notice2 = json.optString("notice2");
            buttonText = json.optString("buttonText");
        }

        public String getNoticeTitle() {
            return noticeTitle;
        }

        public String getNotice1() {
            return notice1;
        }

        public String getNotice2() {
            return notice2;
        }

        public String getButtonText() {
            return buttonText;
        }
    }

    /**
     * Stage 2: the user's points, rank, check-in days, links and apps.
     */
    public static final class SummaryPage {
        /**
         * Unlike the other fields this is not final, because applyCheckIn adds each accepted
         * check-in's points to it locally.
         */
        private double totalScore;
        private final double yesterdayScore;
        private final String number;
        private final String invitationCode;
        private final String pointsUnit;
        private final String slogan;
        private final String description;
        private final String shareText;
        private final String appTitle;
        private final String totalPoints;
        private final String earnText;
        private final String ranking;
        private final String redeemText;

        SummaryPage(JSONObject json) {
            // Both default to 0, so a reply without scores still shows a number.
            totalScore = json.optDouble("totalScore", 0);
            yesterdayScore = json.optDouble("yesterdayScore", 0);
            number = json.optString("number");
            invitationCode = json.optString("invitationCode");
            pointsUnit = json.optString("pointsUnit");
            slogan = json.optString("slogan");
            description = json.optString("description");
            shareText = json.optString("shareText");
            appTitle = json.optString("appTitle");
            totalPoints = json.optString("totalPoints");
            earnText = json.optString("earnText");
            ranking = json.optString("ranking");
            redeemText = json.optString("redeemText");
        }

        public double getTotalScore() {
            return totalScore;
        }

        public void setTotalScore(double totalScore) {
            this.totalScore = totalScore;
        }

        public double getYesterdayScore() {
            return yesterdayScore;
        }

        public String getNumber() {
            return number;
        }

        public String getInvitationCode() {
            return invitationCode;
        }

        public String getPointsUnit() {
            return pointsUnit;
        }

        public String getSlogan() {
            return slogan;
        }

        public String getDescription() {
            return description;
        }

        public String getShareText() {
            return shareText;
        }

        public String getAppTitle() {
            return appTitle;
        }

        public String getTotalPoints() {
            return totalPoints;
        }

        public String getEarnText() {
            return earnText;
        }

        public String getRanking() {
            return ranking;
        }

        public String getRedeemText() {
            return redeemText;
        }
    }

    /**
     * Stage 3: a registered user's reward for the ad.
     */
    public static final class ResultPage {
        private final String rewardText;
        private final int coinCount;

        /**
         * coinCount reads 0 when the reply omits it.
         */
        ResultPage(JSONObject json) {
            rewardText = json.optString("rewardText");
            coinCount = json.optInt("coinCount");
        }

        public String getRewardText() {
            return rewardText;
        }

        public int getCoinCount() {
            return coinCount;
        }
    }

    /**
     * One app of the summary page's list: its icon and the link a tap opens.
     */
    public static final class AppInfo {
        private final String iconUrl;
        private final String linkUrl;

        /**
         * Both URLs read "" when missing.
         */
        AppInfo(JSONObject json) {
            iconUrl = json.optString("iconUrl");
            linkUrl = json.optString("linkUrl");
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
