// Stand-in for the Weex runtime's callback into JS: the host hands the data on to the page.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
