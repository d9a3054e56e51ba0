package com.symeren.rel4dmt_pri_2pm;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: runs the app in Robolectric, its host here (see README), from MainActivity's real start
 * to the main screen, then the actions of the file named by -Dactions (one a line, # for comments),
 * then saves the screen as PNG to -Dshot. -Dsensors names the value files of one or two A2P sensor
 * stand-ins (A2pSensor, lines "Lt Rt"), which are bonded to the adapter before the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.QUALIFIERS, shadows = A2pSensor.Link.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		AppDriver app = new AppDriver();
		String sensors = System.getProperty("sensors", "");
		if (!sensors.isEmpty()) {
			String[] files = sensors.split(",");
			A2pSensor[] pair = new A2pSensor[files.length];
			for (int i = 0; i < files.length; i++)
				pair[i] = new A2pSensor(i + 1, Files.readAllLines(new File(files[i].trim()).toPath()));
			app.pair(pair);
		}
		app.launch();
		String actions = System.getProperty("actions", "");
		if (!actions.isEmpty())
			for (String line : Files.readAllLines(new File(actions).toPath()))
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					System.out.println("> " + line);
					app.run(line);
				}
		File shot = new File(System.getProperty("shot", "target/start/screen.png"));
		app.shot(shot);
		System.out.println("Screen saved: " + shot.getAbsolutePath());
	}
}
