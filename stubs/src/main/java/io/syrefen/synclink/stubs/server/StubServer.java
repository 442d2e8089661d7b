// Stand-in for the Paper server itself (the host): main thread, plug-in loading, console, players.
package io.syrefen.synclink.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stand-in Paper server. {@link #main} runs it from a folder: it loads {@code plugins/*.jar} and reads
 * console lines from stdin. {@link #start} runs it inside a test JVM without stdin. One server at a time;
 * after {@link #stop()} a new one can be started.
 */
public final class StubServer implements Server {

    private static final List<Consumer<StubServer>> START_HOOKS = new CopyOnWriteArrayList<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final long TICK_NANOS = 50_000_000L;

    private final Path serverDir;
    private final List<String> flags;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubServicesManager servicesManager = new StubServicesManager();
    private final StubCommandMap commands = new StubCommandMap(this);
    private final StubConsole console = new StubConsole(this);
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final List<StubPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, Word> words = new LinkedHashMap<>();
    private final List<Runnable> stopHooks = new CopyOnWriteArrayList<>();
    private final List<Candidate> builtins = new ArrayList<>();
    private final List<URLClassLoader> jarLoaders = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final List<String> consoleMessages = new ArrayList<>();
    private final Object tickLock = new Object();
    private volatile List<String> capture;
    private volatile Thread mainThread;
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean stopRequested;
    private volatile boolean stopping;

    private record Word(String help, BiConsumer<StubServer, String[]> handler) {
    }

    /** A plug-in to load: built in (plugin set), from a jar (jar set) or from a test's class loader. */
    private record Candidate(PluginDescriptionFile description, JavaPlugin plugin, File jar, ClassLoader loader) {
        String source() {
            return jar != null ? "plugins/" + jar.getName() : description.getName();
        }
    }

    private StubServer(Path serverDir, Collection<String> flags) {
        this.serverDir = serverDir.toAbsolutePath().normalize();
        this.flags = List.copyOf(flags);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Handler handler = new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String level = record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel() == Level.WARNING ? "WARN" : "INFO";
                String time = LocalTime.ofInstant(record.getInstant(), ZoneId.systemDefault()).format(TIME);
                StringBuilder line = new StringBuilder("[" + time + " " + level + "]: " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                print(line.toString(), false);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.INFO);
        logger.addHandler(handler);
        registerStandInWords();
    }

    // ------------------------------------------------------------------ starting and stopping

    /** Runs the server in {@code --dir <folder>} (default: the current folder) and reads console lines from stdin. */
    public static void main(String[] args) throws InterruptedException {
        Path dir = Path.of(".");
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) {
                dir = Path.of(args[++i]);
            } else {
                flags.add(args[i]);
            }
        }
        StubServer server;
        try {
            server = start(dir, flags.toArray(new String[0]));
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (server.running) {
                server.stop();
            }
        }, "Server shutdown hook"));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; server.running && (line = in.readLine()) != null; ) {
                    String consoleLine = line;
                    server.scheduler.schedule(null, () -> server.runConsoleLine(consoleLine), true, 0, 0);
                }
            } catch (IOException e) {
                server.logger.log(Level.WARNING, "Console input ended", e);
            }
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        server.mainThread.join();
        System.exit(0);
    }

    /**
     * Starts a server in {@code serverDir} (plug-ins in {@code serverDir/plugins}) and returns once every plug-in
     * found there is enabled. Flags such as {@code --no-luckperms} are for the stand-ins ({@link #hasFlag}).
     */
    public static StubServer start(Path serverDir, String... flags) {
        StubServer server = new StubServer(serverDir, Arrays.asList(flags));
        Bukkit.setServer(server);
        CompletableFuture<Void> ready = new CompletableFuture<>();
        server.running = true;
        server.mainThread = new Thread(() -> server.runMainThread(ready), "Server thread");
        server.mainThread.start();
        try {
            ready.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException("The stand-in server failed to start", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Adds code run on the main thread at the start of every server started after this (see also {@link StubExtension}). */
    public static void addStartHook(Consumer<StubServer> hook) {
        START_HOOKS.add(hook);
    }

    private void runMainThread(CompletableFuture<Void> ready) {
        try {
            startUp();
            ready.complete(null);
        } catch (Throwable e) {
            ready.completeExceptionally(e);
            shutDown();
            return;
        }
        long nextTick = System.nanoTime();
        while (!stopRequested) {
            scheduler.tick();
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else if (wait < -40 * TICK_NANOS) {
                logger.warning("Can't keep up! Is the server overloaded? Running " + (-wait / 1_000_000) + "ms behind");
                nextTick = System.nanoTime();
            }
        }
        shutDown();
    }

    private void startUp() throws IOException {
        long begin = System.nanoTime();
        logger.info("Starting stand-in Paper server for Minecraft 1.21.8 in " + serverDir);
        Files.createDirectories(pluginsDir().toPath());
        // Other stand-ins join here: they register built-in plug-ins (loaded before the jars), words and stop hooks.
        for (StubExtension extension : ServiceLoader.load(StubExtension.class, StubServer.class.getClassLoader())) {
            extension.start(this);
        }
        START_HOOKS.forEach(hook -> hook.accept(this));

        List<Candidate> candidates = new ArrayList<>(builtins);
        builtins.clear();
        try (Stream<Path> jars = Files.list(pluginsDir().toPath())) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                Candidate candidate = readJar(jar.toFile());
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Candidate candidate : loadOrder(candidates)) {
            try {
                loaded.add(load(candidate));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not load '" + candidate.source() + "' in folder 'plugins'", e);
            }
        }
        loaded.forEach(pluginManager::enablePlugin);
        started = true;
        logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - begin) / 1e9));
    }

    /** Stops the server: plug-ins are disabled (last loaded first), stop hooks run, threads end. Waits unless on the main thread. */
    public void stop() {
        stopRequested = true;
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void shutDown() {
        stopping = true;
        logger.info("Stopping server");
        pluginManager.disableAll();
        for (StubPlayer player : online) {
            player.setOnline(false);
        }
        online.clear();
        for (int i = stopHooks.size() - 1; i >= 0; i--) {
            try {
                stopHooks.get(i).run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "A stop hook failed", e);
            }
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        for (URLClassLoader loader : jarLoaders) {
            try {
                loader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not close " + loader, e);
            }
        }
        running = false;
        Bukkit.setServer(null);
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
        logger.info("Server stopped");
    }

    public boolean isRunning() {
        return running;
    }

    /** True from the moment the server begins to stop. */
    public boolean isStopping() {
        return stopping;
    }

    // ------------------------------------------------------------------ plug-ins

    /**
     * Adds a plug-in that is part of the stand-in server (not a jar), such as the LuckPerms stand-in. Called
     * during start-up (from a {@link StubExtension} or start hook) it is loaded before the jar plug-ins, in
     * dependency order; called later it is loaded and enabled at once. Its data folder is plugins/&lt;name&gt;.
     */
    public void registerBuiltin(JavaPlugin plugin, PluginDescriptionFile description) {
        Candidate candidate = new Candidate(description, plugin, null, null);
        if (started) {
            callOnMain(() -> loadNow(candidate));
        } else {
            builtins.add(candidate);
        }
    }

    /**
     * Loads and enables, on the main thread, the plug-in whose plugin.yml the class loader offers, with its
     * main class from that same loader (for tests: the plug-in's own classes on the test class path).
     */
    public Plugin loadPlugin(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml on that class loader");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalArgumentException("Cannot read " + yml, e);
        }
        Candidate candidate = new Candidate(description, null, null, loader);
        return callOnMain(() -> loadNow(candidate));
    }

    private Plugin loadNow(Candidate candidate) throws Exception {
        for (String dependency : candidate.description().getDepend()) {
            if (pluginManager.getPlugin(dependency) == null) {
                throw new IllegalStateException(candidate.source() + " needs the plug-in " + dependency);
            }
        }
        JavaPlugin plugin = load(candidate);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    private Candidate readJar(File jar) {
        try (JarFile file = new JarFile(jar)) {
            if (file.getEntry("plugin.yml") == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                return new Candidate(new PluginDescriptionFile(in), null, jar, null);
            }
        } catch (IOException | InvalidDescriptionException e) {
            logger.log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "' in folder 'plugins'", e);
            return null;
        }
    }

    /** Dependencies first, soft dependencies first when present; a plug-in missing a dependency is left out. */
    private List<Candidate> loadOrder(List<Candidate> candidates) {
        List<Candidate> order = new ArrayList<>();
        List<Candidate> rest = new ArrayList<>(candidates);
        while (!rest.isEmpty()) {
            Candidate next = rest.stream().filter(c -> missing(c, order, rest).isEmpty() && !waiting(c, rest))
                    .findFirst().orElse(null);
            if (next == null) {
                Candidate broken = rest.stream().filter(c -> !missing(c, order, rest).isEmpty()).findFirst().orElse(null);
                if (broken != null) {
                    logger.severe("Could not load '" + broken.source() + "' in folder 'plugins': Unknown dependency "
                            + missing(broken, order, rest) + ". Please install it to run '" + broken.description().getName() + "'.");
                    rest.remove(broken);
                    continue;
                }
                next = rest.get(0);
                logger.warning("Circular dependency involving " + next.description().getName() + "; loading it first");
            }
            rest.remove(next);
            order.add(next);
        }
        return order;
    }

    private static List<String> missing(Candidate c, List<Candidate> order, List<Candidate> rest) {
        return c.description().getDepend().stream()
                .filter(d -> Stream.concat(order.stream(), rest.stream()).noneMatch(o -> o.description().getName().equalsIgnoreCase(d)))
                .toList();
    }

    private static boolean waiting(Candidate c, List<Candidate> rest) {
        return Stream.concat(c.description().getDepend().stream(), c.description().getSoftDepend().stream())
                .anyMatch(d -> rest.stream().anyMatch(o -> o != c && o.description().getName().equalsIgnoreCase(d)));
    }

    /** Creates (jar or loader), initialises and adds the plug-in, then calls onLoad. */
    private JavaPlugin load(Candidate candidate) throws Exception {
        JavaPlugin plugin = candidate.plugin();
        if (plugin == null) {
            ClassLoader loader = candidate.loader();
            if (loader == null) {
                URLClassLoader jarLoader = new PluginClassLoader(candidate.jar());
                jarLoaders.add(jarLoader);
                loader = jarLoader;
            }
            Class<?> main = Class.forName(candidate.description().getMain(), true, loader);
            plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        }
        plugin.init(this, candidate.description(), new File(pluginsDir(), candidate.description().getName()));
        pluginManager.add(plugin);
        plugin.getLogger().info("Loading server plugin " + candidate.description().getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** One per jar; classes parent first (the host), resources from the jar first. */
    private static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(File jar) throws IOException {
            super(new URL[]{jar.toURI().toURL()}, StubServer.class.getClassLoader());
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    // ------------------------------------------------------------------ main thread

    /** Runs the task on the main thread and waits for it (at most 60 s). */
    public void runOnMain(Runnable task) {
        callOnMain(() -> {
            task.run();
            return null;
        });
    }

    /** Runs the task on the main thread and returns its result (at most 60 s); its exception is rethrown. */
    public <T> T callOnMain(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable body = () -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        };
        if (isPrimaryThread()) {
            body.run();
        } else {
            if (!running) {
                throw new IllegalStateException("The stand-in server is not running");
            }
            scheduler.schedule(null, body, true, 0, 0);
        }
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("The main thread did not run the task within 60 s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the main thread has run n more ticks (n / 20 seconds); not on the main thread. */
    public void waitTicks(int n) {
        if (isPrimaryThread()) {
            throw new IllegalStateException("waitTicks would block the main thread");
        }
        long target = scheduler.currentTick() + n;
        synchronized (tickLock) {
            while (running && scheduler.currentTick() < target) {
                try {
                    tickLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    // ------------------------------------------------------------------ console

    /**
     * Runs a console line on the main thread, as typed at the server console, and returns what it printed
     * for the console: messages the console sender got (plain text) and the stand-in words' output, one per line.
     * Replies a plug-in sends later (after a database call, say) are not in it: see {@link #consoleMessages()}.
     */
    public String console(String line) {
        return callOnMain(() -> {
            capture = Collections.synchronizedList(new ArrayList<>());
            try {
                runConsoleLine(line);
                return String.join("\n", capture);
            } finally {
                capture = null;
            }
        });
    }

    /** Every message the console sender received so far, as plain text, oldest first. */
    public List<String> consoleMessages() {
        synchronized (consoleMessages) {
            return new ArrayList<>(consoleMessages);
        }
    }

    /** Every line printed to the console so far (log lines with their "[HH:mm:ss LEVEL]: " prefix). */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /**
     * Adds a console word (case-insensitive) for another stand-in; the handler runs on the main thread with
     * the words after it. Stand-in words come before plug-in commands, so a word hides a command of that name.
     */
    public void registerConsoleWord(String word, String help, BiConsumer<StubServer, String[]> handler) {
        String key = word.toLowerCase(Locale.ROOT);
        synchronized (words) {
            if (words.containsKey(key)) {
                throw new IllegalArgumentException("Console word already registered: " + word);
            }
            words.put(key, new Word(help, handler));
        }
    }

    public void registerConsoleWord(String word, BiConsumer<StubServer, String[]> handler) {
        registerConsoleWord(word, word, handler);
    }

    /** Code run on the main thread when the server stops, after the plug-ins are disabled (last added first). */
    public void addStopHook(Runnable hook) {
        stopHooks.add(hook);
    }

    /** Prints a line on the console (and into what {@link #console(String)} returns). */
    public void print(String line) {
        print(line, true);
    }

    void print(String line, boolean forConsole) {
        synchronized (output) {
            System.out.println(line);
            output.add(line);
        }
        List<String> current = capture;
        if (forConsole && current != null) {
            current.add(line);
        }
    }

    /** A message to the console sender: logged, kept, and captured for {@link #console(String)}. */
    void consoleReceived(String text) {
        synchronized (consoleMessages) {
            consoleMessages.add(text);
        }
        List<String> current = capture;
        if (current != null) {
            current.add(text);
        }
        logger.info(text);
    }

    private void runConsoleLine(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) {
            return;
        }
        String[] parts = trimmed.split("\\s+");
        Word word;
        synchronized (words) {
            word = words.get(parts[0].toLowerCase(Locale.ROOT));
        }
        try {
            if (parts[0].equalsIgnoreCase("tab")) {
                // Kept raw: a trailing space means "complete the next, empty, argument".
                String[] raw = line.stripLeading().split("\\s+", 3);
                if (raw.length < 3) {
                    print("Usage: tab <name|console> <command line>");
                    return;
                }
                CommandSender sender = raw[1].equalsIgnoreCase("console") ? console : onlinePlayer(raw[1]);
                if (sender != null) {
                    String commandLine = raw[2].startsWith("/") ? raw[2].substring(1) : raw[2];
                    print("Completions: " + commands.tabComplete(sender, commandLine));
                }
            } else if (word != null) {
                word.handler().accept(this, Arrays.copyOfRange(parts, 1, parts.length));
            } else if (!dispatchCommand(console, trimmed)) {
                console.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Console line failed: " + trimmed, e);
        }
    }

    private void registerStandInWords() {
        words.put("help", new Word("help: this list", (s, a) -> printHelp()));
        words.put("stop", new Word("stop: disable the plug-ins and stop", (s, a) -> stop()));
        words.put("join", new Word("join <name> [op]: a player joins", (s, a) -> {
            if (a.length < 1) {
                print("Usage: join <name> [op]");
            } else {
                join(a[0], a.length > 1 && a[1].equalsIgnoreCase("op"));
            }
        }));
        words.put("quit", new Word("quit <name>: a player leaves", (s, a) -> {
            if (a.length < 1) {
                print("Usage: quit <name>");
            } else {
                quit(a[0]);
            }
        }));
        words.put("op", new Word("op <name>: make a player an operator", (s, a) -> setOp(a, true)));
        words.put("deop", new Word("deop <name>: a player is no longer an operator", (s, a) -> setOp(a, false)));
        words.put("perm", new Word("perm <name> <permission> [true|false]: set a permission for a player", (s, a) -> {
            if (a.length < 2) {
                print("Usage: perm <name> <permission> [true|false]");
                return;
            }
            boolean value = a.length < 3 || Boolean.parseBoolean(a[2]);
            known(a[0]).grant(a[1], value);
            print("Set " + a[1] + " to " + value + " for " + known(a[0]).getName());
        }));
        words.put("as", new Word("as <name> /<command> [args]: a player types a command", (s, a) -> {
            if (a.length < 2) {
                print("Usage: as <name> /<command> [args]");
                return;
            }
            StubPlayer player = onlinePlayer(a[0]);
            if (player != null) {
                String commandLine = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
                playerCommand(player, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
            }
        }));
        words.put("tab", new Word("tab <name|console> <command line>: tab completions (a trailing space completes the next word)", null));
    }

    private void printHelp() {
        print("Stand-in server words:");
        synchronized (words) {
            words.values().forEach(word -> print("  " + word.help()));
        }
        print("Server commands (plug-ins):");
        commands.describe().forEach((label, description) -> print("  " + label + (description.isEmpty() ? "" : ": " + description)));
    }

    private void setOp(String[] args, boolean op) {
        if (args.length < 1) {
            print("Usage: " + (op ? "op" : "deop") + " <name>");
            return;
        }
        StubPlayer player = known(args[0]);
        player.setOp(op);
        print(op ? "Made " + player.getName() + " a server operator" : "Made " + player.getName() + " no longer a server operator");
    }

    private void playerCommand(StubPlayer player, String commandLine) {
        logger.info(player.getName() + " issued server command: /" + commandLine);
        if (!dispatchCommand(player, commandLine)) {
            player.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
        }
    }

    // ------------------------------------------------------------------ players

    /** The player joins (PlayerJoinEvent on the main thread); op true also makes them an operator. */
    public StubPlayer join(String name, boolean op) {
        return callOnMain(() -> {
            StubPlayer player = known(name);
            if (op) {
                player.setOp(true);
            }
            if (player.isOnline()) {
                print(player.getName() + " is already online");
                return player;
            }
            player.setOnline(true);
            online.add(player);
            PlayerJoinEvent event = new PlayerJoinEvent(player,
                    Component.text(player.getName() + " joined the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            if (event.joinMessage() != null) {
                logger.info(PlainTextComponentSerializer.plainText().serialize(event.joinMessage()));
            }
            return player;
        });
    }

    /** The player leaves (PlayerQuitEvent while still online). */
    public void quit(String name) {
        runOnMain(() -> {
            StubPlayer player = onlinePlayer(name);
            if (player == null) {
                return;
            }
            PlayerQuitEvent event = new PlayerQuitEvent(player,
                    Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            if (event.quitMessage() != null) {
                logger.info(PlainTextComponentSerializer.plainText().serialize(event.quitMessage()));
            }
            online.remove(player);
            player.setOnline(false);
        });
    }

    /** The stand-in player of that name (online or not), or null if this server never heard of it. */
    public @Nullable StubPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    private StubPlayer known(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StubPlayer(this, name));
    }

    private StubPlayer onlinePlayer(String name) {
        StubPlayer player = player(name);
        if (player == null || !player.isOnline()) {
            print(name + " is not online");
            return null;
        }
        return player;
    }

    // ------------------------------------------------------------------ for the stand-ins

    public Path serverDir() {
        return serverDir;
    }

    public File pluginsDir() {
        return serverDir.resolve("plugins").toFile();
    }

    public boolean hasFlag(String flag) {
        return flags.contains(flag);
    }

    /** The word after a flag ("--discord-port 8090" gives "8090"), or null. */
    public String flagValue(String flag) {
        int i = flags.indexOf(flag);
        return i >= 0 && i + 1 < flags.size() ? flags.get(i + 1) : null;
    }

    StubCommandMap commands() {
        return commands;
    }

    StubPluginManager plugins() {
        return pluginManager;
    }

    // ------------------------------------------------------------------ org.bukkit.Server

    @Override
    public @NotNull String getVersion() {
        // A fixed string in this stub, whereas Paper builds the version it reports from its own
        // build.
        return "1.21.8-stand-in (MC: 1.21.8)";
    }

    @Override
    public @NotNull Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public @Nullable Player getPlayer(@NotNull String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        int bestDelta = Integer.MAX_VALUE;
        for (StubPlayer player : online) {
            if (player.getName().regionMatches(true, 0, name, 0, name.length())) {
                int delta = player.getName().length() - name.length();
                if (delta < bestDelta) {
                    found = player;
                    bestDelta = delta;
                }
            }
        }
        return found;
    }

    @Override
    public @Nullable Player getPlayerExact(@NotNull String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public @Nullable Player getPlayer(@NotNull UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id) {
        for (StubPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public @Nullable String getName() {
                return null;
            }

            @Override
            public @NotNull UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public @NotNull OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public boolean getOnlineMode() {
        // Always false in this stub, whereas Bukkit returns the online-mode setting from the
        // server configuration.
        return false;
    }

    @Override
    public @NotNull StubPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public @NotNull StubScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public @NotNull ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public @Nullable PluginCommand getPluginCommand(@NotNull String name) {
        return commands.get(name);
    }

    @Override
    public boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Dispatching command async");
        }
        return commands.dispatch(sender, commandLine);
    }

    @Override
    public @NotNull Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }
}
