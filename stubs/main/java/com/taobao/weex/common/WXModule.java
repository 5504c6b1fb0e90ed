// Stand-in for the Weex runtime's module base class, which no registry serves: the host sets the instance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
