/*
 * Keeps a fixed list of event type identifier strings and fills it once, in insertion order, when
 * the class loads. Code elsewhere can test a received type string against it with contains or read
 * entries by index.
 */
package com.velvovik.cloud.data;

import java.util.ArrayList;

public class EventTypes {
    /**
     * The final modifier fixes only the reference, so any caller can still add or remove entries.
     * A contains lookup walks the list linearly.
     */
    public final static ArrayList<String> eventTypes = new ArrayList<String>();

    static {
        //更改个人信息
        eventTypes.add("modify_member");
        //更改企业信息
        eventTypes.add("modify_ent");
        //加入企业
        eventTypes.add("join_ent");
        //更新企业成员信息
        eventTypes.add("modify_ent_member");
        //离开企业
        eventTypes.add("quit_ent");
        //添加新的企业成员分组
        eventTypes.add("add_ent_role");
        //更新企业成员分组信息
        eventTypes.add("modify_ent_role");
        //删除企业分组
        eventTypes.add("del_ent_role");
        //加入群组
        eventTypes.add("join_group");
        //离开群组
        eventTypes.add("quit_group");
        //更改团体信息
        eventTypes.add("modify_org");
        //加入团体
        eventTypes.add("join_org");
        //离开团体
        eventTypes.add("quit_org");
        //删除团体
        eventTypes.add("del_org");
        //更改团体角色
        eventTypes.add("modify_org_role");
        //更改团体成员状态
        eventTypes.add("modify_org_state");
        //加入团体分组
        eventTypes.add("join_org_group");
        //离开团体分组
        eventTypes.add("quit_org_group");
        //更新团体分组信息
        eventTypes.add("modify_org_group_role");
        // Entries with no note sit in the same list. Their position matters only to code that
        // reads by index.
        eventTypes.add("modify_member_ent");
        eventTypes.add("api_ent");
        //团队邀请
        eventTypes.add("org_invite");
        //成员升级
        eventTypes.add("member_upgrade");
        eventTypes.add("notify_admin");
        eventTypes.add("api_member");
        eventTypes.add("offline");
        //新增收藏
        eventTypes.add("favorite");
        //离开对话
        eventTypes.add("quit_dialog");
        //绑定新设备
        eventTypes.add("bind_device");
        eventTypes.add("service_overdue");
        //论坛回复贴
        eventTypes.add("bbs_reply");
        //新手引导
        eventTypes.add("tutorial");
        eventTypes.add("login_other_place");
        //异地登录
        eventTypes.add("login_diff_ip");
        //企业到期
        eventTypes.add("ent_expired");
        //续费成功
        eventTypes.add("ent_renew");
        // This is the last entry added, so it has the highest index.
        eventTypes.add("activity");
    }
}
