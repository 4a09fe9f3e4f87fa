/*
 * Checks how BaseActivity.getResult maps a server JSON answer onto the ResultCallback and a toast.
 * It also checks that a Shop holding a region can be Java-serialized. Every answer runs through
 * one helper. That helper resets the toast record first, so a null toast means the answer showed
 * none. It also appends each callback to a shared list, and the test compares the list's order at
 * the end.
 */
package com.fentalio.shoptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fentalio.shoptv.activity.BaseActivity;
import com.fentalio.shoptv.activity.LoginActivity;
import com.fentalio.shoptv.bean.Page;
import com.fentalio.shoptv.bean.ResultTO;
import com.fentalio.shoptv.bean.Shop;
import com.fentalio.shoptv.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import callback.ResultCallback;

public class BaseActivityTest extends AppTest {

    /**
     * Records every callback in call order across the whole test, as "success <result>" or "failed
     * <code>". It is never cleared between answers.
     */
    private final List<String> calls = new ArrayList<>();

    /** Hands the answer to getResult and returns the toast it showed, if any. */
    private String answer(BaseActivity activity, String json) {
        // Clearing first keeps an earlier answer's toast from being read as this one's.
        ShadowToast.reset();
        activity.getResult(json, new TypeToken<ResultTO<String>>() {}.getType(), new ResultCallback<String>() {
            @Override
            public void success(String result, Page page) {
                calls.add("success " + result);
            }

            @Override
            public void failed(int code) {
                calls.add("failed " + code);
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void getResultFollowsTheServerCode() {
        BaseActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertNull(answer(activity, "{\"code\":200,\"result\":\"ok\"}"));
        assertEquals("提示", answer(activity, "{\"code\":202,\"msg\":\"提示\"}"));
        assertEquals("错误", answer(activity, "{\"code\":400,\"msg\":\"错误\"}"));
        // For code 500 the msg is shown, else the result, else a network message. An unlisted code
        // such as 418 gets a generic text. Every code other than 200 still reaches failed.
        assertEquals("服务器", answer(activity, "{\"code\":500,\"msg\":\"服务器\"}"));
        assertEquals("详情", answer(activity, "{\"code\":500,\"result\":\"详情\"}"));
        assertEquals("网络异常,请稍候再试", answer(activity, "{\"code\":500}"));
        assertEquals("未知异常", answer(activity, "{\"code\":418}"));
        assertEquals(List.of("success ok", "failed 202", "failed 400", "failed 500", "failed 500", "failed 500", "failed 418"), calls);
        assertFalse(activity.isFinishing());

        // Code 403 alone shows no toast. It opens LoginActivity and finishes the screen, and it
        // still calls failed.
        assertNull(answer(activity, "{\"code\":403}"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("failed 403", calls.get(calls.size() - 1));
    }

    @Test
    public void shopWithRegionSerializes() throws Exception {
        // The region arrives as an empty object, so the Shop holds a Region. writeObject throws if
        // either class is not Serializable.
        Shop shop = JsonUtils.getInstance().fromJson("{\"id\":\"S001\",\"region\":{}}", Shop.class);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(shop);
    }
}
