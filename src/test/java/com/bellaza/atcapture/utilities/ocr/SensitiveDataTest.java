package com.bellaza.atcapture.utilities.ocr;

import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SensitiveDataTest {

    /** One line of words 10 px apart, each word 8 px a character wide, and what is found on it. */
    private static List<SensitiveData.Finding> findOn(String line) {
        WindowsOcr.Line l = new WindowsOcr.Line();
        int x = 0;
        for (String w : line.split(" ")) {
            l.words.add(new WindowsOcr.Word(w, new Rectangle(x, 5, w.length() * 8, 12)));
            x += w.length() * 8 + 10;
        }
        return SensitiveData.find(new WindowsOcr.Result(List.of(l)));
    }

    private static List<String> kinds(String line) {
        List<String> kinds = new ArrayList<>();
        for (SensitiveData.Finding f : findOn(line)) kinds.add(f.kind);
        return kinds;
    }

    @Test
    void eachKindIsFound() {
        assertEquals(List.of("email"), kinds("Write to jane.doe@example.co.uk today"));
        assertEquals(List.of("ip"), kinds("Server 192.168.10.254 is down"));
        assertEquals(List.of("card"), kinds("Card 4111 1111 1111 1111 exp 12/29"));
        assertEquals(List.of("id"), kinds("SSN 078-05-1120 on file"));
        assertEquals(List.of("id"), kinds("Passport No: X1234567"));
        assertEquals(List.of("phone"), kinds("Call +1 (555) 123-4567 now"));
        assertEquals(List.of("phone"), kinds("Tel 020 7946 0958"));
        assertEquals(List.of("password"), kinds("Password: hunter2!"));
        assertEquals(List.of("key"), kinds("export KEY=AKIAIOSFODNN7EXAMPLE"));
        assertEquals(List.of("key"), kinds("token: a8f5f167f44f4964e6c998dee827110c"));
        assertEquals(List.of("key"), kinds("ref Zq81Kd0Lm3Vx5Rt7Yb9Nc2Pw4Hs6"));
    }

    @Test
    void nearMissesAreNotFound() {
        assertEquals(List.of(), kinds("Card 4111 1111 1111 1112 fails the check"));
        assertEquals(List.of(), kinds("Build 300.168.1.1 and version 1.2.3"));
        assertEquals(List.of(), kinds("Meeting on 2024-01-15 10:30 in room 12"));
        assertEquals(List.of(), kinds("Total 1 234 567 items"));
        assertEquals(List.of(), kinds("Write to jane.doe at example dot com"));
        assertEquals(List.of(), kinds("internationalizationandlocalization words"));
        assertEquals(List.of(), kinds("Password field left empty"));
    }

    @Test
    void boxesCoverOnlyTheWordsOfTheItem() {
        // "Password:" is 9 characters (72 px) wide; the value starts 10 px after it.
        assertEquals(new Rectangle(82, 5, 56, 12), findOn("Password: hunter2").get(0).box);
        // A card in four groups is one finding spanning all four words.
        assertEquals(new Rectangle(42, 5, 4 * 32 + 3 * 10, 12), findOn("Card 4111 1111 1111 1111").get(0).box);
    }

    @Test
    void summaryCountsEachKind() {
        List<SensitiveData.Finding> found = new ArrayList<>(findOn("a@b.io c@d.io 4111111111111111"));
        assertEquals("2 e-mail addresses and 1 card number", SensitiveData.summary(found));
        found.addAll(findOn("pin: 4455"));
        assertEquals("2 e-mail addresses, 1 card number and 1 password", SensitiveData.summary(found));
    }
}
