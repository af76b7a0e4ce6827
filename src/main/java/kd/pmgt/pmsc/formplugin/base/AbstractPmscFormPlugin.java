package kd.pmgt.pmsc.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目状态管理表单插件基类
 *
 */
public abstract class AbstractPmscFormPlugin extends AbstractFormPlugin {
}
