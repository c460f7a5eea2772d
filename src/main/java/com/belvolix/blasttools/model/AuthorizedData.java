/*
 * Holds an authorization reply as plain string-valued beans: a result code with optional
 * description, a date, lists of zbqy and jbqy circles with time windows, lg entries with per-entry
 * codes, and sbbh entries. The checks parse the circle strings on each call and compare times with
 * String.compareTo, so time fields and the timestamp must share the fixed-width layout of
 * TimeUtil.getCurrentTimeStringHaveDivider to order correctly. blastAreaAndTimeIsAuthorized
 * combines the four static containment checks, and the lg helpers filter or look up entries by
 * gzmcwxx, uid and yxq.
 */
package com.belvolix.blasttools.model;

import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedData {

    private String cwxx;
    private String cwxxms;
    private String sqrq;
    private ZbqysBean zbqys;
    private JbqysBean jbqys;
    private LgsBean lgs;
    private List<SbbhsBean> sbbhs;

    public String getCwxx() {
        return cwxx;
    }

    public void setCwxx(String cwxx) {
        this.cwxx = cwxx;
    }

    public String getCwxxms() {
        return cwxxms;
    }

    /**
     * Codes "0" and "" give the success text; any other code returns a non-empty cwxxms first, so
     * the table below is reached only without a description. A null cwxx with an empty cwxxms
     * falls to the last branch and yields the unknown-code prefix followed by "null".
     */
    public String getCwxxString() {
        if ("0".equals(cwxx) || "".equals(cwxx)) {
            return "成功";
        }
        // 有错误描述信息时优先使用描述信息，否则使用错误代码对照表
        if (!StringUtils.isEmpty(cwxxms)) {
            return cwxxms;
        }

        if ("1".equals(cwxx)) {
            return "非法的申请信息";
        } else if ("2".equals(cwxx)) {
            return "未找到该起爆器设备信息或起爆器未设置爆破作业";
        } else if ("3".equals(cwxx)) {
            return "该起爆器未设置作业任务";
        } else if ("4".equals(cwxx)) {
            return "起爆器在黑名单中";
        } else if ("5".equals(cwxx)) {
            return "起爆位置不在起爆区域内";
        } else if ("6".equals(cwxx)) {
            return "起爆位置在禁爆区域内";
        } else if ("7".equals(cwxx)) {
            return "该起爆器已注销/报废";
        } else if ("8".equals(cwxx)) {
            return "禁爆任务";
        } else if ("9".equals(cwxx)) {
            return "作业合同存在项目";
        } else if ("10".equals(cwxx)) {
            return "作业任务未设置准爆区域";
        } else if ("11".equals(cwxx)) {
            return "离线下载不支持生产厂家试爆";
        } else if ("12".equals(cwxx)) {
            return "营业性单位必须设置合同或者项目";
        } else if ("99".equals(cwxx)) {
            return "网络连接失败(返回代码:99)";
        } else {
            return "未知的错误代码:" + cwxx;
        }
    }

    /**
     * Static, so it can label any lg entry's gzmcwxx; only "0" to "3" have texts, and any other
     * value, null included, gets the unknown-code prefix plus the value.
     */
    public static String getDetGzmcwxxString(String gzmcwxx) {
        if ("0".equals(gzmcwxx)) {
            return "雷管正常";
        } else if ("1".equals(gzmcwxx)) {
            return "雷管在黑名单中";
        } else if ("2".equals(gzmcwxx)) {
            return "雷管已使用";
        } else if ("3".equals(gzmcwxx)) {
            return "申请的雷管UID不存在";
        } else {
            return "未知的错误代码:" + gzmcwxx;
        }
    }

    public void setCwxxms(String cwxxms) {
        this.cwxxms = cwxxms;
    }

    public String getSqrq() {
        return sqrq;
    }

    public void setSqrq(String sqrq) {
        this.sqrq = sqrq;
    }

    public ZbqysBean getZbqys() {
        return zbqys;
    }

    public void setZbqys(ZbqysBean zbqys) {
        this.zbqys = zbqys;
    }

    public JbqysBean getJbqys() {
        return jbqys;
    }

    public void setJbqys(JbqysBean jbqys) {
        this.jbqys = jbqys;
    }

    public LgsBean getLgs() {
        return lgs;
    }

    public void setLgs(LgsBean lgs) {
        this.lgs = lgs;
    }

    public List<SbbhsBean> getSbbhs() {
        return sbbhs;
    }

    public void setSbbhs(List<SbbhsBean> sbbhs) {
        this.sbbhs = sbbhs;
    }

    /**
     * Only wraps the zbqy list; the checks below read the list through the field, not the getter.
     */
    public static class ZbqysBean {
        private List<ZbqyBean> zbqy;

        public List<ZbqyBean> getZbqy() {
            return zbqy;
        }

        public void setZbqy(List<ZbqyBean> zbqy) {
            this.zbqy = zbqy;
        }

        /**
         * One circle: zbqywd and zbqyjd are its centre, zbqybj its radius, and zbqssj to zbjzsj
         * its time window, all parsed only when checked.
         */
        public static class ZbqyBean {

            private String zbqymc;

            private String zbqyjd;

            private String zbqywd;

            private String zbqybj;

            private String zbqssj;

            private String zbjzsj;

            public String getZbqymc() {
                return zbqymc;
            }

            public void setZbqymc(String zbqymc) {
                this.zbqymc = zbqymc;
            }

            public String getZbqyjd() {
                return zbqyjd;
            }

            public void setZbqyjd(String zbqyjd) {
                this.zbqyjd = zbqyjd;
            }

            public String getZbqywd() {
                return zbqywd;
            }

            public void setZbqywd(String zbqywd) {
                this.zbqywd = zbqywd;
            }

            public String getZbqybj() {
                return zbqybj;
            }

            public void setZbqybj(String zbqybj) {
                this.zbqybj = zbqybj;
            }

            public String getZbqssj() {
                return zbqssj;
            }

            public void setZbqssj(String zbqssj) {
                this.zbqssj = zbqssj;
            }

            public String getZbjzsj() {
                return zbjzsj;
            }

            public void setZbjzsj(String zbjzsj) {
                this.zbjzsj = zbjzsj;
            }
        }
    }

    public static class JbqysBean {
        private List<JbqyBean> jbqy;

        public List<JbqyBean> getJbqy() {
            return jbqy;
        }

        public void setJbqy(List<JbqyBean> jbqy) {
            this.jbqy = jbqy;
        }

        /**
         * Same circle-and-window shape as ZbqyBean, without a name field.
         */
        public static class JbqyBean {
            private String jbqyjd;
            private String jbqywd;
            private String jbqybj;
            private String jbqssj;
            private String jbjzsj;

            public String getJbqyjd() {
                return jbqyjd;
            }

            public void setJbqyjd(String jbqyjd) {
                this.jbqyjd = jbqyjd;
            }

            public String getJbqywd() {
                return jbqywd;
            }

            public void setJbqywd(String jbqywd) {
                this.jbqywd = jbqywd;
            }

            public String getJbqybj() {
                return jbqybj;
            }

            public void setJbqybj(String jbqybj) {
                this.jbqybj = jbqybj;
            }

            public String getJbqssj() {
                return jbqssj;
            }

            public void setJbqssj(String jbqssj) {
                this.jbqssj = jbqssj;
            }

            public String getJbjzsj() {
                return jbjzsj;
            }

            public void setJbjzsj(String jbjzsj) {
                this.jbjzsj = jbjzsj;
            }
        }
    }

    public static class LgsBean {
        private List<LgBean> lg;

        public List<LgBean> getLg() {
            return lg;
        }

        public void setLg(List<LgBean> lg) {
            this.lg = lg;
        }

        /**
         * gzmcwxx drives the error filters, uid the lookup and yxq the expiry check below.
         */
        public static class LgBean {

            private String fbh;

            private String uid;

            private String yxq;

            private String gzm;

            private String gzmcwxx;

            public String getFbh() {
                return fbh;
            }

            public void setFbh(String fbh) {
                this.fbh = fbh;
            }

            public String getUid() {
                return uid;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }

            public String getYxq() {
                return yxq;
            }

            public void setYxq(String yxq) {
                this.yxq = yxq;
            }

            public String getGzm() {
                return gzm;
            }

            public void setGzm(String gzm) {
                this.gzm = gzm;
            }

            public String getGzmcwxx() {
                return gzmcwxx;
            }

            public void setGzmcwxx(String gzmcwxx) {
                this.gzmcwxx = gzmcwxx;
            }

        }
    }

    public static class SbbhsBean {

        private String sbbh;

        public String getSbbh() {
            return sbbh;
        }

        public void setSbbh(String sbbh) {
            this.sbbh = sbbh;
        }
    }

    /**
     * <h2>判断地点和时间是否在合法的授权准爆区域内和准爆时间范围内。</h2>
     * <p>不在准爆区域内
     * <p>不在准爆时间范围内
     *
     * @param lat       地点
     * @param lng       地点
     * @param timeStamp 时间，为null时使用系统时间
     * @return 空字符串时，地点时间合法通过；否则为不通过的原因。
     */
    public String blastAreaAndTimeIsAuthorized(double lat, double lng, String timeStamp) {
        // Default result if no circle contains the point; it is replaced only when a circle
        // contains the point but its window does not hold.
        String ret = "不在准爆区域内";
        // 如果准爆区域没有设置，直接返回没有设置准爆
        if (this.zbqys.zbqy.size() == 0) {
            return "没有设置准爆区域";
        }
        // The first circle that holds both place and time decides the result, so a later matching
        // circle still overrides an earlier time failure. Example: circle A contains the point but
        // its window is over, giving the time message; circle B contains it within its window,
        // giving "" unless a jbqy blocks it.
        for (ZbqysBean.ZbqyBean zbqyBean : this.zbqys.zbqy) {
            if (zbqyContains(zbqyBean, lat, lng)) {
                if (zbsjContains(zbqyBean, timeStamp)) {
                    // The jbqy circles are checked only after a zbqy match, and only those whose
                    // window is active now, so an expired jbqy never blocks.
                    for (JbqysBean.JbqyBean jbqyBean : this.jbqys.jbqy) {
                        if (jbsjContains(jbqyBean)) {
                            if (jbqyContains(jbqyBean, lat, lng)) {
                                return "在禁爆范围内";
                            }
                        }
                    }
                    // An empty string means allowed, as the caller expects from the doc comment
                    // above.
                    return "";
                } else {
                    ret = "不在准爆时间范围";
                }
            }
        }
        return ret;
    }

    /**
     * Both bounds are exclusive: a timeStamp equal to zbqssj or to zbjzsj fails. A null bound
     * leaves that side open, so a circle with neither bound always passes.
     */
    public static boolean zbsjContains(ZbqysBean.ZbqyBean zbqyBean, String timeStamp) {
        if (timeStamp == null) {
            // Only null is replaced by the current time; an empty string is compared as is.
            timeStamp = TimeUtil.getCurrentTimeStringHaveDivider();
        }

        if (zbqyBean.zbqssj != null) {
            if (timeStamp.compareTo(zbqyBean.zbqssj) <= 0) {
                return false;
            }
        }
        if (zbqyBean.zbjzsj != null) {
            if (timeStamp.compareTo(zbqyBean.zbjzsj) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * zbqywd goes into LatLng's latitude slot and zbqyjd into its longitude slot, and zbqybj must
     * be in the unit LocationUtil.getLatLngDistance returns. A point exactly on the edge counts as
     * inside; a non-numeric field throws NumberFormatException out to the caller.
     */
    public static boolean zbqyContains(ZbqysBean.ZbqyBean zbqyBean, double lat, double lng) {
        LatLng targetLatLng = new LatLng(lat, lng);
        LatLng zbqyLatLng = new LatLng(
                Double.parseDouble(zbqyBean.zbqywd),
                Double.parseDouble(zbqyBean.zbqyjd)
        );
        return LocationUtil.getLatLngDistance(zbqyLatLng, targetLatLng) <= Double.parseDouble(zbqyBean.zbqybj);
    }

    /**
     * Takes no timestamp and always compares against the current clock. Unlike zbsjContains, a
     * null bound makes the window inactive, and both bounds are exclusive.
     */
    public static boolean jbsjContains(JbqysBean.JbqyBean jbqyBean) {
        String now = TimeUtil.getCurrentTimeStringHaveDivider();
        return (jbqyBean.jbqssj != null && now.compareTo(jbqyBean.jbqssj) > 0 &&
                jbqyBean.jbjzsj != null && now.compareTo(jbqyBean.jbjzsj) < 0);
    }

    /**
     * Same distance test as zbqyContains, with the jbqy centre and radius.
     */
    public static boolean jbqyContains(JbqysBean.JbqyBean jbqyBean, double lat, double lng) {
        LatLng targetLatLng = new LatLng(lat, lng);
        LatLng jbqyLatLng = new LatLng(
                Double.parseDouble(jbqyBean.jbqywd),
                Double.parseDouble(jbqyBean.jbqyjd)
        );
        return LocationUtil.getLatLngDistance(jbqyLatLng, targetLatLng) <= Double.parseDouble(jbqyBean.jbqybj);
    }

    /**
     * 获取雷管错误总数
     */
    public int getDetGzmErrorCount() {
        // Any code other than "0" counts, null included, so the result equals
        // getErrorLgs().size().
        int count = 0;
        for (LgsBean.LgBean detonator : this.lgs.lg) {
            if (!"0".equals(detonator.gzmcwxx)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 获取雷管错误的列表，可以用于显示雷管错误明细。
     */
    public List<LgsBean.LgBean> getErrorLgs() {
        List<LgsBean.LgBean> list = new ArrayList<>();
        for (LgsBean.LgBean detonator : this.lgs.lg) {
            if (!"0".equals(detonator.gzmcwxx)) {
                list.add(detonator);
            }
        }
        return list;
    }

    /**
     * 获取雷管错误的列表，已使用的雷管除外。
     */
    public List<LgsBean.LgBean> getErrorLgsButUsed() {
        List<LgsBean.LgBean> list = new ArrayList<>();
        for (LgsBean.LgBean detonator : this.lgs.lg) {
            // Code "2" is the one getDetGzmcwxxString labels as already used, so those entries are
            // left out along with the normal ones.
            if (!"0".equals(detonator.gzmcwxx) && !"2".equals(detonator.gzmcwxx)) {
                list.add(detonator);
            }
        }
        return list;
    }

    /**
     * 获取雷管信息，通过给定的雷管UID
     */
    public LgsBean.LgBean findLgBeanFromUid(String uid) {
        // Returns the first entry whose uid matches, so with duplicate uids later entries are
        // never returned; null means no match.
        for (LgsBean.LgBean detonator : this.lgs.lg) {
            if (detonator.getUid().equals(uid)) {
                return detonator;
            }
        }
        return null;
    }

    /**
     * 确认雷管是否在有效期内。
     * 当有效期为空时总是返回true，无法找到雷管信息时返回false。
     * 给定的时间为空时，使用系统时间。
     */
    public static boolean lgYxqConfirm(LgsBean.LgBean lgbean, String timestamp) {
        if (lgbean == null) {
            return false;
        }
        if (StringUtils.isEmpty(lgbean.getYxq())) {
            return true;
        }
        // Unlike zbsjContains, an empty string is also replaced by the current time.
        if (StringUtils.isEmpty(timestamp)) {
            timestamp = TimeUtil.getCurrentTimeStringHaveDivider();
        }
        // Inclusive: a timestamp equal to yxq still passes, and anything later fails.
        return timestamp.compareTo(lgbean.getYxq()) <= 0;
    }
}
