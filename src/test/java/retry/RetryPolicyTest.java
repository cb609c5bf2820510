/*
 * Checks how RetryPolicy answers HTTP statuses. A 503 blocks requests until a later success-class
 * status clears it. 429 and 5xx statuses back off for under 1.1 s, while other statuses stay
 * blocked after that wait.
 */
package retry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryPolicyTest {

    @Test
    public void successStatusesClearTheFailures() {
        RetryPolicy policy = new RetryPolicy();
        assertTrue(policy.shouldRequest());
        // 401 and 404 clear a failure just as 200 and 299 do.
        for (int success : new int[]{200, 299, 401, 404}) {
            policy.onResponse(503);
            assertFalse(policy.shouldRequest());
            policy.onResponse(success);
            assertTrue(policy.shouldRequest());
        }
    }

    @Test
    public void retryableStatusesBackOffBrieflyAndOthersWaitADay() throws Exception {
        RetryPolicy tooMany = new RetryPolicy();
        RetryPolicy unavailable = new RetryPolicy();
        RetryPolicy badRequest = new RetryPolicy();
        RetryPolicy outOfRange = new RetryPolicy();
        tooMany.onResponse(429);
        unavailable.onResponse(599);
        badRequest.onResponse(400);
        // 600 is past the 5xx range, so it is treated like 400 and not as a brief back-off.
        outOfRange.onResponse(600);
        assertFalse(tooMany.shouldRequest());
        assertFalse(unavailable.shouldRequest());
        // The first failure waits 2 ms plus a random delay of under a second.
        Thread.sleep(1100);
        assertTrue(tooMany.shouldRequest());
        assertTrue(unavailable.shouldRequest());
        assertFalse(badRequest.shouldRequest());
        assertFalse(outOfRange.shouldRequest());
    }
}
