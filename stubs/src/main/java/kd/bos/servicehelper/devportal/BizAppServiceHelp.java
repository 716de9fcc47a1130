// Stand-in for the host platform's app lookup (kd.bos), written for this build.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    /** A form belongs to the app its number starts with ("homs_orgchart" is in "homs"). */
    public static String getAppIdByFormNum(String formNum) {
        int i = formNum == null ? -1 : formNum.indexOf('_');
        return i < 0 ? null : formNum.substring(0, i);
    }
}
