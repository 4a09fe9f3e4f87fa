/*
 * Delivers a server answer to its caller: the result with its paging, or a failure code.
 */
package callback;

import com.fentalio.shoptv.bean.Page;

/**
 * 服务器返回结果回调
 */
public interface ResultCallback<T> {
    void success(T result, Page page);

    void failed(int code);
}
