package ru.melredor.imperialschool.viewstv;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program in its host, Robolectric, as the README says:
 * mvn -q test-compile exec:exec@start -Dhost=app|dream -Dkeys="hold,down,ok,..." [-Dcontent=DIR] [-Dout=PNG]
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
