package com.symevan.emv;

import java.util.List;

public interface EMVListener {

    /**
     * 此回调函数在手机端选择应用程序的过程中触发，返回值为手机端选择的要使用的应用程序的索引
     *
     * @param lstApp apps
     * @return 返回应用索引
     */
    int onSelectApp(List<String> lstApp);

    /**
     * 此回调函数在读卡的过程中触发
     *
     * @return true
     */
    boolean onReadData();

    /**
     * 此回调函数在读取密码的过程中触发
     *
     * @param istype  EMVConstants.EMV_CVM_ONLINE_PIN / EMV_CVM_OFF_PLAIN_PIN / EMV_CVM_OFF_ENCRYPT_PIN
     * @param ptLen   剩余尝试次数
     * @return 密码数据
     */
    String onReadPin(int istype, int ptLen);

    /**
     * 此回调函数在卡片认证的过程中触发
     *
     * @return 交易是否继续往下走，需要手动返回结果
     */
    EMVResponse onSubmitData();

    /**
     * 触发交易状态的确认
     */
    void onConfirmData();

    /**
     * 冲正回调
     */
    void onReversalData();

}
