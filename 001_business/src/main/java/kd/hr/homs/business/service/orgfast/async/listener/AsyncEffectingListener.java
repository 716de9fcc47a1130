package kd.hr.homs.business.service.orgfast.async.listener;

import java.util.EventListener;
import java.util.EventObject;

/**
 * description: 异步生效框架执行的监听器
 **/
public interface AsyncEffectingListener extends EventListener {

    // 定义处理的方法
    void onEvent(EventObject eventObject);

}
