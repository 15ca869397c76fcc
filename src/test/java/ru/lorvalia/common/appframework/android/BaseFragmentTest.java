/*
 * Checks that a fragment with no module delegate of its own still reaches one through its target
 * fragment: moduleDelegateProxy on AskingFragment yields a Runnable whose run() lands in
 * TargetFragment's counter.
 */
package ru.lorvalia.common.appframework.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    public static class AskingFragment extends BaseFragment<Object, Object> {
    }

    public static class TargetFragment extends BaseFragment<Object, Object> {
        int runs;

        @Override
        public <T> T getModuleDelegate(Class<T> moduleClass) {
            // Hands back a Runnable that counts its runs, cast to the requested class, which here
            // is Runnable.
            return moduleClass.cast((Runnable) () -> runs++);
        }
    }

    @Test
    public void proxyWithoutOwnDelegateStillReachesTheTargetFragmentsDelegate() {
        TargetFragment target = new TargetFragment();
        AskingFragment fragment = new AskingFragment();
        fragment.setTargetFragment(target, 1);

        fragment.moduleDelegateProxy(null, Runnable.class).run();

        assertEquals(1, target.runs);
    }
}
