/*
 * Base list plugin whose subclasses override getOrgFileName to name their accounting-org field;
 * the default name is "org".
 */
package kd.macc.sca.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 制造组织列表基类：带核算组织及其下制造组织的列表插件的公共基类
 */
public abstract class BaseManuorgListPlugin extends AbstractListPlugin {

    /**
     * 列表上核算组织的字段名；没有核算组织字段的列表返回 "null"
     */
    protected String getOrgFileName() {
        return "org";
    }
}
