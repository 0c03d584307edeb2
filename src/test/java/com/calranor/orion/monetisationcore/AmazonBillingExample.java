/*
 * Runs a scripted session against AmazonBillingService. Each line is matched by name to an
 * IBillingService method, its words become arguments, and the method is invoked by reflection
 * while a proxy prints every callback. A semaphore then waits for the callbacks that arrive off
 * the test thread.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.calranor.houston.HoustonServer;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

// Plays Unity's part: makes the calls in the file -Dcalls names and prints the callbacks.
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingExample {

    // A proxy, as Unity's AndroidJavaProxy is.
    static MonetisationEvents events(Consumer<String> sink) {
        // Each callback prints as its name followed by Arrays.toString of its arguments, such as
        // OnInitialisedListener [0, SUCCESSFUL, ]; the service test matches these prefixes.
        return (MonetisationEvents) Proxy.newProxyInstance(MonetisationEvents.class.getClassLoader(), new Class<?>[] {MonetisationEvents.class},
                (proxy, method, args) -> {
                    sink.accept(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }

    @Test
    public void run() throws Exception {
        Utils.houstonUrl = HoustonServer.start();
        ShadowLog.stream = System.out;
        Thread host = Thread.currentThread();
        Semaphore houstonReplies = new Semaphore(0);
        IBillingService service = new AmazonBillingService(events(line -> {
            System.out.println(line);
            // Releasing zero permits on the test thread leaves the count alone, so only callbacks
            // from other threads, such as Houston replies, are counted.
            houstonReplies.release(Thread.currentThread() == host ? 0 : 1);
        }));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int houstonRequests = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.split(" ");
            Method method = Arrays.stream(IBillingService.class.getMethods()).filter(m -> m.getName().equals(words[0])).findFirst().orElse(null);
            if (method == null) {
                System.out.println("No such call: " + line);
                continue;
            }
            List<Object> args = new ArrayList<>();
            int word = 1;
            for (Class<?> type : method.getParameterTypes()) {
                // An Activity parameter takes the Robolectric activity and no word, an int is
                // parsed, and a List splits one word at commas; every other parameter takes one
                // word. For example, "initialise 7 en" gives (activity, 7, "en").
                args.add(type == Activity.class ? activity : type == int.class ? Integer.valueOf(words[word++])
                        : type == List.class ? Arrays.asList(words[word++].split(",")) : words[word++]);
            }
            // Only the two boolean checks return a value, so only they print a result.
            Optional.ofNullable(method.invoke(service, args.toArray())).ifPresent(result -> System.out.println(words[0] + " -> " + result));
            // matches needs the whole name, so validatePurchase and the three get calls count, but
            // validatePurchaseV2 does not.
            houstonRequests += words[0].matches("validatePurchase|get.*") ? 1 : 0;
        }
        // Waits up to five seconds; a timeout is not checked, so the run just ends.
        houstonReplies.tryAcquire(houstonRequests, 5, TimeUnit.SECONDS);
    }
}
