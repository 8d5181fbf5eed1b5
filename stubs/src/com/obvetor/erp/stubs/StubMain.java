/*
 * Starts every stand-in the app needs on loopback and runs until killed: the ERP HTTP server
 * (ErpStub, in place of ApiConfig.BASE_URL) and the two print components (PrintStub: the PDD one
 * and the Cainiao one that PrinterSocketManager connects to).
 *
 * Arguments, all optional, in order: ERP port (default 8765), PDD port (default 5000), Cainiao
 * port (default 13528), data file (default stubs/data.json). A port of 0 picks a free one.
 */
package com.obvetor.erp.stubs;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

public final class StubMain {

    private StubMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        int erpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int pddPort = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
        int cainiaoPort = args.length > 2 ? Integer.parseInt(args[2]) : 13528;
        Path data = args.length > 3 ? Path.of(args[3]) : Path.of("stubs", "data.json");

        ErpStub erp = ErpStub.start(erpPort, data);
        PrintStub pdd = PrintStub.start(pddPort);
        PrintStub cainiao = PrintStub.start(cainiaoPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cainiao.stop();
            pdd.stop();
            erp.stop();
        }));

        System.out.println("ERP stand-in:              " + erp.baseUrl());
        System.out.println("PDD print stand-in:        ws://127.0.0.1:" + pdd.port());
        System.out.println("Cainiao print stand-in:    ws://127.0.0.1:" + cainiao.port());
        System.out.println("Running until killed (Ctrl+C).");
        new CountDownLatch(1).await();
    }
}
