/*
 * Runs one interactive session of the app under Robolectric at a fixed screen size. run points a
 * Device at the backend URL, launches the app and prints the first screen, then reads standard
 * input one line at a time. It passes each command to act, which parses the words and makes one
 * Device call. After each command it prints any intents sent to other apps during that command,
 * then the new screen, then new toasts. An error in one command is reported, and the session goes
 * on to the next line.
 */
package com.belritra.mobile1.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One run of the app: the Application from the manifest, then the launcher activity, then one user action a line:
 * tap ID|TEXT [N], scroll ID N, pick ID N, type ID TEXT, done ID, draw ID, swipe ID [next|previous], menu ID, popup ID,
 * back, home, launch, update, button positive|negative|neutral, item N, notification N, allow, deny, screen,
 * shot FILE.png, location LAT LNG, scan TEXT, camera cancel, push KEY=VALUE..., dispatcher ROUTE TEXT, wait SECONDS, quit.
 * The screen is the size the job tests use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Session {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        // The command-line argument, if Launcher got one, has already been stored in this
        // property. Otherwise the local default is used.
        device.useServer(System.getProperty("backend.url", "http://127.0.0.1:8080/"));
        device.launch();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps everything after the second word together in words[2]. For
            // example, "dispatcher R1 hello world" gives words[2] = "hello world".
            String[] words = line.trim().split("\\s+", 3);
            // A blank line trims to "", and splitting that gives [""], so words[0] is empty and
            // the line is skipped. Lines starting with # are skipped the same way.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("quit")) {
                break;
            }
            // The size before the command lets the loop below print only the intents this command
            // added. For example, 2 before and 3 after prints just entry 2.
            int outside = device.outsideIntents().size();
            try {
                act(device, words, line.trim());
            } catch (RuntimeException e) {
                // The root cause is unwrapped so the message shows the underlying error rather
                // than a wrapper. Catching here keeps one bad command from ending the session.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("!! " + cause);
                cause.printStackTrace();
            }
            for (String intent : device.outsideIntents().subList(outside, device.outsideIntents().size())) {
                System.out.println("-> another app: " + intent);
            }
            // The screen is printed after every command, even one that failed.
            System.out.print(device.screen());
            for (String toast : device.newToasts()) {
                System.out.println("-- toast: " + toast);
            }
        }
    }

    private static void act(Device device, String[] words, String line) throws Exception {
        switch (words[0]) {
            case "tap":
                // A trailing number becomes the list position. "tap Save 2" taps "Save" at
                // position 2. "tap 5" has no space, so the target is "5" with no position.
                String target = line.substring(3).trim();
                Integer position = null;
                int space = target.lastIndexOf(' ');
                if (space > 0 && target.substring(space + 1).matches("\\d+")) {
                    position = Integer.valueOf(target.substring(space + 1));
                    target = target.substring(0, space);
                }
                device.tap(target, position);
                break;
            // A missing word or a number that doesn't parse throws a RuntimeException, which run
            // reports.
            case "scroll":
                device.scroll(words[1], Integer.parseInt(words[2]));
                break;
            case "pick":
                device.pick(words[1], Integer.parseInt(words[2]));
                break;
            case "done":
                device.done(words[1]);
                break;
            case "draw":
                device.draw(words[1]);
                break;
            case "type":
                // A field's hint may hold spaces: the longest start of the line that names a field is the field.
                String rest = line.substring(4).trim();
                int cut = rest.indexOf(' ');
                // Prefixes are tried from the last space down to just after the first. For
                // example, with "Full name John Smith", "Full name John" is tried first and fails,
                // then "Full name" is found, so the text is "John Smith". If no prefix matches,
                // the first word is the field. With no space at all, cut is -1, the whole rest is
                // the field and the text is "".
                for (int at = rest.lastIndexOf(' '); at > cut; at = rest.lastIndexOf(' ', at - 1)) {
                    try {
                        device.find(rest.substring(0, at));
                        cut = at;
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    break;
                }
                device.type(cut < 0 ? rest : rest.substring(0, cut), cut < 0 ? "" : rest.substring(cut + 1));
                break;
            case "swipe":
                // Any third word other than "previous", or no third word, swipes to next.
                device.swipe(words[1], words.length < 3 || !words[2].equals("previous"));
                break;
            case "menu":
                device.menu(words[1]);
                break;
            case "popup":
                device.popup(words[1]);
                break;
            case "back":
                device.back();
                break;
            case "home":
                device.home();
                break;
            case "launch":
                device.relaunch();
                break;
            case "update":
                device.update();
                break;
            case "notification":
                device.tapNotification(Integer.parseInt(words[1]));
                break;
            case "allow":
            case "deny":
                device.answerPermissions(words[0].equals("allow"));
                break;
            case "camera":
                // The rest of the line is not read, so any "camera ..." cancels the next photo.
                device.cancelNextPhoto();
                break;
            case "dispatcher":
                device.dispatcher(words[1], words.length > 2 ? words[2] : "");
                break;
            case "button":
                device.button(words[1]);
                break;
            case "item":
                device.item(Integer.parseInt(words[1]));
                break;
            case "screen":
                // Only settles the device; run prints the screen after every command.
                device.settle();
                break;
            case "shot":
                device.shot(new File(words[1]));
                System.out.println("saved " + words[1]);
                break;
            case "location":
                device.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            case "scan":
                device.scan(line.substring(5).trim());
                break;
            case "push":
                Map<String, String> data = new LinkedHashMap<>();
                for (String pair : line.substring(5).trim().split("\\s+")) {
                    // A pair without '=' gives -1 here and throws, which run reports. A repeated
                    // key keeps its first place but takes the later value.
                    int at = pair.indexOf('=');
                    // A value is URL-encoded (%20 for a space).
                    data.put(pair.substring(0, at), android.net.Uri.decode(pair.substring(at + 1)));
                }
                device.push(data);
                break;
            case "wait":
                device.passTime(java.time.Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            default:
                System.out.println("?? tap ID|TEXT [N] | scroll ID N | pick ID N | type ID TEXT | done ID | draw ID"
                        + " | swipe ID [next|previous] | menu ID | popup ID | back | home | launch | update"
                        + " | button positive|negative|neutral | item N | notification N | allow | deny | screen | shot FILE.png"
                        + " | location LAT LNG | scan TEXT | camera cancel | push KEY=VALUE... | dispatcher ROUTE TEXT"
                        + " | wait SECONDS | quit");
        }
    }
}
