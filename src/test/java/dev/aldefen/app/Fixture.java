package dev.aldefen.app;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import stubs.Phone;
import stubs.Server;

/** A server stand-in and a phone with the connection page filled in for it. */
final class Fixture {
    static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789";
    final HttpServer server;
    final Phone phone;

    Fixture(String serverKey, File folder) throws Exception {
        server = Server.start(0, folder, serverKey);
        phone = new Phone();
        phone.tap("Подключение");
        phone.type("HTTPS-адрес подключения", "https://localhost:" + server.getAddress().getPort() + "/api/stream");
        phone.type("Ключ доступа", KEY);
        phone.tap("Сохранить");
    }

    Fixture() throws Exception {
        this(KEY, new File("src/test/resources/updates"));
    }

    void connect() throws Exception {
        phone.tap("Подключиться");
        phone.step("allow", null);
    }

    /** Leaves no tunnel running for the next test, as the app's process would end. */
    void close() throws Exception {
        if (TunnelService.running) phone.step("service", TunnelService.STOP);
        for (int i = 0; i < 50 && (TunnelService.running || TunnelService.checking); i++) phone.waitFor(0.1);
        server.stop(0);
    }
}
