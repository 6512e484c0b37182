/*
 * Checks BaseUtil helpers: parsing protocol links into a map, round-tripping arguments through
 * CommandLine.encode, deleting folders only when they hold something, making initials from names,
 * and checking strings for blank input.
 */
package com.bellaza.atcapture.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.enums.CmdCode;
import com.bellaza.atcapture.main.CommandLine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseUtilTest {

	@Test
	void protocolLinkGivesItsCommandAndParameter() {
		// The query is percent-decoded ("edit%20now" gives "edit now"). A key without a value maps
		// to "", and the fragment is dropped.
		Map<String, String> cmd = BaseUtil.ParseProtocolUri("atcapture://run?PCL_CODE=open&p=edit%20now&flag#top");
		assertEquals("open", cmd.get(CmdCode.CMD_PROTOCOL_ACCESS_CODE.code));
		assertEquals("edit now", cmd.get(CmdCode.CMD_PROTOCOL_PARAM_CODE.code));
		assertEquals("", cmd.get("flag"));
		// No query and a null link both give an empty map, not an exception.
		assertTrue(BaseUtil.ParseProtocolUri("atcapture://run").isEmpty());
		assertTrue(BaseUtil.ParseProtocolUri(null).isEmpty());
	}

	@Test
	void argumentsPassedToTheRunningInstanceComeBackWhole() {
		String[] args = { "--qr", "hello, world", "C:\\My Pics\\a.png" };
		// Commas, spaces and backslashes inside arguments come back unchanged after encoding and
		// splitting. null gives an empty array.
		assertArrayEquals(args, BaseUtil.StrArrayToArray(CommandLine.encode(args)));
		assertArrayEquals(new String[0], BaseUtil.StrArrayToArray(null));
	}

	@Test
	void oldInstallFolderIsRemovedOnlyWhenItHoldsSomething(@TempDir Path tmp) throws Exception {
		File empty = Files.createDirectory(tmp.resolve("empty")).toFile();
		// An empty folder is kept.
		BaseUtil.delDirIfNotEmpty(empty.getPath());
		assertTrue(empty.isDirectory());
		Path old = Files.createDirectories(tmp.resolve("old/runtime/bin"));
		Files.writeString(old.resolve("a.txt"), "x");
		// A folder with a file nested two levels down is removed entirely.
		BaseUtil.delDirIfNotEmpty(tmp.resolve("old").toString());
		assertFalse(Files.exists(tmp.resolve("old")));
		// A missing path must not throw.
		BaseUtil.delDirIfNotEmpty(tmp.resolve("missing").toString());
	}

	@Test
	void initialsAndValidity() {
		// Only the first and last words count, upper-cased, so "jane van doe" gives "JD". One word
		// gives one letter, and blank input gives "".
		assertEquals("JD", BaseUtil.GetInitials("  jane van doe "));
		assertEquals("M", BaseUtil.GetInitials("madonna"));
		assertEquals("", BaseUtil.GetInitials(" "));
		assertFalse(BaseUtil.isValid(" \t"));
		assertFalse(BaseUtil.isValid((String) null));
		assertTrue(BaseUtil.isValid("x"));
	}
}
