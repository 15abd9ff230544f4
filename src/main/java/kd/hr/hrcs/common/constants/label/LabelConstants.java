package kd.hr.hrcs.common.constants.label;

/**
 * Description:标签常量，标签页面插件实现此接口以共享标签的常量
 */
public interface LabelConstants {
}
