/*
 * Keeps each device's files in the files map, which shell commands change and DiscoveryResponder
 * reads. start() opens the SSH server at address. Each exec channel gets an Exec that either
 * stores an scp upload or runs the line through a new Shell, so cd lasts only for that line, and
 * the exit status goes back to the client. apply() moves the server to homeAddress once the config
 * leaves factory mode, and upgrade() takes the version from an uploaded image.
 */
package stubs;

import org.apache.commons.codec.digest.UnixCrypt;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Stand-in for one power device (power strip or in-wall switch). It serves SSH on port 22 of a
 * loopback address of its own (Apache MINA sshd), keeps the device's files in memory and carries
 * out the shell commands the app sends, as the commands themselves say. A device in factory mode
 * listens at the setup host and takes ubnt/ubnt; once an adoption's config is applied it joins
 * the configured network at its own address. Logins are checked against users.1.name and
 * users.1.password (crypt(3), salt "TR") of its /tmp/system.cfg.
 */
public final class PowerDevice {

    public final String model;
    public final String mac;
    public final Map<String, String> files = new TreeMap<>();
    /** The device's address on the home network. */
    public final String homeAddress;
    /** Where the device listens now: the setup host in factory mode, else homeAddress. */
    public volatile String address;
    private SshServer server;

    /** An adopted device at address, with login admin and the given password. */
    public PowerDevice(String address, String model, String mac, String password) {
        this(address, model, mac);
        files.put("/tmp/system.cfg", "system.latitude=46.05\nsystem.longitude=14.51\nsystem.timezone=GMT-1GDT\n"
                + "system.led=100\nusers.1.name=admin\nusers.1.password=" + UnixCrypt.crypt(password, "TR") + "\n"
                + "users.1.status=enabled\nwireless.1.ssid=Home\n");
        files.put("/etc/persistent/cfg/mgmt", "mgmt.is_default=false\n");
    }

    /** A device in factory mode at the setup host; after adoption it moves to homeAddress. */
    public static PowerDevice factoryMode(String homeAddress, String model, String mac) {
        PowerDevice device = new PowerDevice(homeAddress, model, mac);
        device.address = System.getProperty("mpower.setup.host");
        device.files.put("/tmp/system.cfg", "users.1.name=ubnt\nusers.1.password=" + UnixCrypt.crypt("ubnt", "TR")
                + "\nwireless.1.ssid=mFi" + mac.replace(":", "").substring(5).toUpperCase() + "\nwireless.1.mode=master\n");
        device.files.put("/etc/persistent/cfg/mgmt", "mgmt.is_default=true\n");
        return device;
    }

    private PowerDevice(String address, String model, String mac) {
        this.address = address;
        this.homeAddress = address;
        this.model = model;
        this.mac = mac;
        files.put("/etc/board.info", "board.name=" + model + "\nboard.shortname=" + model + "\nboard.hwaddr="
                + mac.replace(":", "").toUpperCase() + "\n");
        files.put("/etc/version", "MF.v2.1.8\n");
        files.put("/etc/persistent/cfg/device_file", "dimmer_mode=" + (model.startsWith("IWD") ? "dimmer" : "switch") + "\n");
        StringBuilder labels = new StringBuilder();
        for (int i = 1; i <= ports(); i++) {
            files.put("/proc/power/relay" + i, "0");
            files.put("/proc/power/enabled" + i, "0");
            files.put("/proc/power/active_pwr" + i, "0.0");
            files.put("/proc/power/i_rms" + i, "0.0");
            files.put("/proc/power/v_rms" + i, "230.0");
            files.put("/proc/power/pf" + i, "0.0");
            if (model.startsWith("IW")) {
                files.put("/proc/power/dimmer_mode" + i, model.startsWith("IWD") ? "dimmer" : "switch");
                files.put("/proc/power/dimmer_value" + i, "100");
            }
            labels.append("port.").append(i - 1).append(".label=Port ").append(i).append('\n');
        }
        files.put("/etc/persistent/cfg/config_file", labels.toString());
    }

    public int ports() {
        switch (model) {
            case "P3E": case "P3U": return 3;
            case "P6E": return 6;
            case "P8U": return 8;
            case "IWO2U": return 2;
            default: return 1;
        }
    }

    public boolean factoryMode() {
        return file("/etc/persistent/cfg/mgmt").contains("mgmt.is_default=true");
    }

    /** A config value of /tmp/system.cfg, or null. */
    public String config(String key) {
        for (String line : file("/tmp/system.cfg").split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Sets what a relay draws, as the device's meter would read it. */
    public void setLoad(int port, double watts, double amps, double powerFactor) {
        files.put("/proc/power/active_pwr" + port, String.valueOf(watts));
        files.put("/proc/power/i_rms" + port, String.valueOf(amps));
        files.put("/proc/power/pf" + port, String.valueOf(powerFactor));
    }

    public String file(String path) {
        String content = files.get(path);
        return content == null ? "" : content;
    }

    boolean checkLogin(String user, String password) {
        return user.equals(config("users.1.name")) && UnixCrypt.crypt(password, "TR").equals(config("users.1.password"));
    }

    public synchronized PowerDevice start() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(22);
        // A device keeps its host key, so one started again at its address offers the same key
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(java.nio.file.Paths.get("target", "hostkey-" + address)));
        server.setPasswordAuthenticator((user, password, session) -> checkLogin(user, password));
        server.setCommandFactory((channel, command) -> new Exec(command));
        server.start();
        return this;
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.stop(true);
            server = null;
        }
    }

    /** Applies the stored config: a device in factory mode whose config is adopted joins the home network. */
    void apply() {
        if (!factoryMode() && !address.equals(homeAddress)) {
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    stop();
                    address = homeAddress;
                    start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /** Upgrades to the uploaded firmware, whose first line is its version. */
    void upgrade() {
        String image = files.remove("/tmp/fwupdate.bin");
        if (image != null) {
            files.put("/etc/version", image.split("\n")[0] + "\n");
        }
    }

    /** One command line run over an SSH exec channel. */
    private final class Exec implements Command {
        final String line;
        InputStream in;
        OutputStream out;
        OutputStream err;
        ExitCallback exit;

        Exec(String line) {
            this.line = line;
        }

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { this.err = err; }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                int status = 0;
                try {
                    if (line.startsWith("scp -t ")) {
                        receiveFile(line.substring(7).trim());
                    } else {
                        Shell shell = new Shell();
                        String output = shell.run(line);
                        out.write(output.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        status = shell.status;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 1;
                }
                exit.onExit(status);
            }).start();
        }

        /** The sink side of scp: ack, "C<mode> <size> <name>", ack, the bytes and a 0, ack. */
        void receiveFile(String path) throws IOException {
            out.write(0);
            out.flush();
            StringBuilder header = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) {
                    return;
                }
                header.append((char) c);
            }
            int size = Integer.parseInt(header.toString().split(" ")[1]);
            out.write(0);
            out.flush();
            byte[] data = in.readNBytes(size);
            in.read();
            files.put(path, new String(data, StandardCharsets.ISO_8859_1));
            out.write(0);
            out.flush();
        }
    }

    /** A small sh: ; && | & and > >> redirections, quotes, and the commands the device has. */
    final class Shell {
        String cwd = "/";
        int status = 0;

        String run(String line) {
            List<String> tokens = tokenize(line);
            StringBuilder output = new StringBuilder();
            String piped = null;
            List<String> words = new ArrayList<>();
            boolean skip = false;
            for (int i = 0; i <= tokens.size(); i++) {
                String token = i < tokens.size() ? tokens.get(i) : ";";
                // Unlike sh, & runs the statement in order in the foreground, || is read as two
                // pipes, and a pipe's output reaches only the next statement's grep, since no
                // other command reads stdin.
                if (token.equals(";") || token.equals("&&") || token.equals("|") || token.equals("&")) {
                    String result = skip || words.isEmpty() ? "" : statement(words, piped);
                    piped = null;
                    if (token.equals("|")) {
                        piped = result;
                    } else {
                        output.append(result);
                    }
                    skip = token.equals("&&") && status != 0;
                    words = new ArrayList<>();
                } else {
                    words.add(token);
                }
            }
            return output.toString();
        }

        /** Operators come out as tokens of their own, quoted text as one word without its quotes. */
        List<String> tokenize(String line) {
            List<String> tokens = new ArrayList<>();
            StringBuilder word = null;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\'' || c == '"') {
                    int end = line.indexOf(c, i + 1);
                    word = word == null ? new StringBuilder() : word;
                    word.append(line, i + 1, end);
                    i = end;
                } else if (c == ' ' || c == '\t' || c == '\n' || c == ';' || c == '|' || c == '&' || c == '>') {
                    if (word != null && c == '>' && word.toString().matches("\\d")) {
                        word = null;
                        if (line.startsWith("&1", i + 1)) {
                            i += 2;
                            continue;
                        }
                        // Any single digit before > is taken as a descriptor. N>&1 is dropped, and
                        // N>file becomes 2>, whose target statement skips, so even 1>file writes
                        // nothing, unlike sh.
                        tokens.add("2>");
                        continue;
                    }
                    if (word != null) {
                        tokens.add(word.toString());
                        word = null;
                    }
                    if (c == ';') {
                        tokens.add(";");
                    } else if (c == '|') {
                        tokens.add("|");
                    } else if (c == '&') {
                        if (line.startsWith("&&", i)) {
                            tokens.add("&&");
                            i++;
                        } else {
                            tokens.add("&");
                        }
                    } else if (c == '>') {
                        if (line.startsWith(">>", i)) {
                            tokens.add(">>");
                            i++;
                        } else {
                            tokens.add(">");
                        }
                    }
                } else {
                    word = word == null ? new StringBuilder() : word;
                    word.append(c);
                }
            }
            if (word != null) {
                tokens.add(word.toString());
            }
            return tokens;
        }

        String statement(List<String> words, String stdin) {
            String target = null;
            boolean append = false;
            List<String> argv = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                String w = words.get(i);
                if (w.equals(">") || w.equals(">>")) {
                    append = w.equals(">>");
                    target = path(words.get(++i));
                } else if (w.equals("2>")) {
                    i++;
                } else {
                    argv.add(w);
                }
            }
            status = 0;
            String result = command(argv, stdin);
            if (target == null) {
                return result;
            }
            if (!target.equals("/dev/null")) {
                files.put(target, (append ? file(target) : "") + result);
            }
            return "";
        }

        String path(String name) {
            String p = name.startsWith("/") ? name : (cwd.endsWith("/") ? cwd : cwd + "/") + name;
            return p.startsWith("/var/tmp/") ? "/tmp/" + p.substring(9) : p;
        }

        String command(List<String> argv, String stdin) {
            String name = argv.get(0);
            List<String> args = argv.subList(1, argv.size());
            switch (name) {
                case "cd":
                    cwd = path(args.get(0));
                    return "";
                case "echo":
                    boolean newline = args.isEmpty() || !args.get(0).equals("-n");
                    return String.join(" ", newline ? args : args.subList(1, args.size())) + (newline ? "\n" : "");
                case "cat":
                    // Only the first argument is read, where cat would join all of its files.
                    if (!files.containsKey(path(args.get(0)))) {
                        status = 1;
                    }
                    return file(path(args.get(0)));
                case "grep":
                    return grep(args, stdin);
                case "mv":
                    String from = path(args.get(args.size() - 2));
                    if (!files.containsKey(from)) {
                        status = 1;
                        return "";
                    }
                    files.put(path(args.get(args.size() - 1)), files.remove(from));
                    return "";
                case "rm":
                    // Removes only the last argument, where rm would remove every file named.
                    files.remove(path(args.get(args.size() - 1)));
                    return "";
                case "ls":
                    StringBuilder list = new StringBuilder();
                    String dir = path(args.get(args.size() - 1));
                    dir = dir.endsWith("/") ? dir : dir + "/";
                    for (Map.Entry<String, String> f : files.entrySet()) {
                        if (f.getKey().startsWith(dir) && f.getKey().indexOf('/', dir.length()) < 0) {
                            // Each entry shows the same fixed mode, links, owner and group and no
                            // date, unlike ls -l, and subdirectories are not listed.
                            list.append("-rw-r--r-- 1 ubnt admin ").append(f.getValue().length()).append(' ')
                                    .append(f.getKey().substring(dir.length())).append('\n');
                        }
                    }
                    return list.toString();
                case "/usr/www/status.cgi":
                    return "Content-Type: application/json\n{\"host\":{\"hostname\":\"" + model + "\",\"cp_state\":\""
                            + (factoryMode() ? "wifipending" : "done") + "\"},\"wlan\":{\"ip\":\""
                            + (factoryMode() ? "0.0.0.0" : homeAddress) + "\"}}\n";
                case "/usr/www/apply.cgi":
                case "cfgmtd":
                    apply();
                    return "";
                case "/sbin/syswrapper.sh":
                    if (args.get(0).equals("upgrade2")) {
                        upgrade();
                    } else if (args.get(0).equals("save-config")) {
                        apply();
                    }
                    return "";
                case "/sbin/fwupdate":
                    if (!files.containsKey("/tmp/fwupdate.bin")) {
                        status = 1;
                        return "fwupdate: no firmware image\n";
                    }
                    return "Firmware image OK\n";
                case "/usr/etc/rc.d/rc":
                case "pkill":
                case "/usr/etc/watch.sh":
                case "/usr/etc/captive-test.sh":
                    return "";
                default:
                    status = 127;
                    return "";
            }
        }

        /** grep [-e PATTERN]... [PATTERN] [FILE...]: file names (globs) prefix lines when more than one. */
        String grep(List<String> args, String stdin) {
            List<String> patterns = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < args.size(); i++) {
                if (args.get(i).equals("-e")) {
                    patterns.add(args.get(++i));
                } else if (patterns.isEmpty() && names.isEmpty() && !args.get(i).startsWith("-")) {
                    patterns.add(args.get(i));
                    names.add(null);
                } else {
                    // Options other than -e become file names that match no file, so -i, -q or -c
                    // change nothing, unlike grep.
                    names.add(args.get(i));
                }
            }
            names.remove(null);
            List<String[]> inputs = new ArrayList<>();
            if (names.isEmpty()) {
                inputs.add(new String[] {null, stdin == null ? "" : stdin});
            }
            for (String n : names) {
                String p = path(n);
                if (p.contains("*")) {
                    Pattern glob = Pattern.compile(Pattern.quote(p).replace("*", "\\E[^/]*\\Q"));
                    for (Map.Entry<String, String> f : files.entrySet()) {
                        if (glob.matcher(f.getKey()).matches()) {
                            // A glob match is prefixed with its base name only, where grep, given
                            // the shell's expansion, prints the whole path.
                            inputs.add(new String[] {f.getKey().substring(f.getKey().lastIndexOf('/') + 1), f.getValue()});
                        }
                    }
                } else if (files.containsKey(p)) {
                    inputs.add(new String[] {n, files.get(p)});
                }
            }
            StringBuilder found = new StringBuilder();
            for (String[] input : inputs) {
                for (String l : input[1].split("\n", -1)) {
                    if (l.isEmpty() && input[1].endsWith(l)) {
                        continue;
                    }
                    for (String pattern : patterns) {
                        // Patterns are Java regular expressions, where grep reads POSIX basic
                        // ones, so for example + and ? are operators here but literal to grep.
                        if (Pattern.compile(pattern).matcher(l).find()) {
                            found.append(inputs.size() > 1 ? input[0] + ":" : "").append(l).append('\n');
                            break;
                        }
                    }
                }
            }
            status = found.length() == 0 ? 1 : 0;
            return found.toString();
        }
    }
}
