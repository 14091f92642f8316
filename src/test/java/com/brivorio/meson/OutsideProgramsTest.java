package com.brivorio.meson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivorio.compress.audio.AuOutputStream;
import com.brivorio.compress.audio.MuLawCodec;

import example.issues.ReportServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The outside programs the player hands work to: the browser (BrowserLauncher2 with its shipped
 * configuration), speech (`say`), and through their stand-ins in stubs/ the issue report server and
 * the sound device (the ALSA file sink). Each runs the player as the README starts it.
 */
public class OutsideProgramsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A command on PATH that writes its arguments to the file of its name in the same folder */
  File recorder(String name) throws Exception {
    File bin = new File(folder.getRoot(), "bin");
    bin.mkdirs();
    File cmd = new File(bin, name);
    Files.write(cmd.toPath(), ("#!/bin/sh\necho \"$@\" > \"" + cmd + ".log\"\n").getBytes("UTF8"));
    cmd.setExecutable(true);
    return new File(cmd + ".log");
  }

  /** Starts Console as the README does, on PATH led by the given folders and HOME if given */
  Process console(String[] args, String path, String home, String lines) throws Exception {
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    System.arraycopy(args, 0, cmd, 1, args.length);
    cmd[args.length + 1] = "-cp";
    cmd[args.length + 2] = System.getProperty("java.class.path");
    cmd[args.length + 3] = "com.brivorio.meson.Console";
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File(folder.getRoot(), "console.out"));
    if (path != null) pb.environment().put("PATH", path + File.pathSeparator + System.getenv("PATH"));
    if (home != null) pb.environment().put("HOME", home);
    Process p = pb.start();
    p.getOutputStream().write(lines.getBytes("UTF8"));
    p.getOutputStream().flush();
    return p;
  }

  /** Ends the player's input once the file is written (or after 30 s) and waits for it to exit */
  static void finish(Process p, File until) throws Exception {
    for (int i = 0; i < 300 && until.length() == 0; i++) Thread.sleep(100);
    p.getOutputStream().close();
    p.waitFor();
  }

  /** The file that the player's sound goes to, through an ALSA configuration in the home folder. */
  File sink() throws Exception {
    File raw = new File(folder.getRoot(), "sound.raw");
    String rc = text(new File("stubs/alsa/asoundrc")).replaceAll("/tmp/meson-sound.raw", raw.getPath());
    Files.write(new File(folder.getRoot(), ".asoundrc").toPath(), rc.getBytes("UTF8"));
    return raw;
  }

  /** One second of silence first, with which the player readies its first line, then the samples. */
  static void assertPlayed(byte[] pcm, File raw) throws Exception {
    byte[] out = Files.readAllBytes(raw.toPath());
    assertEquals(44100 + pcm.length, out.length);
    byte[] tail = new byte[pcm.length];
    System.arraycopy(out, 44100, tail, 0, tail.length);
    assertArrayEquals(pcm, tail);
  }

  static String text(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF8").trim();
  }

  @Test
  public void showDocumentOpensTheUrlInTheBrowser() throws Exception {
    File url = recorder("xdg-open");
    finish(console(new String[] { "-Dedu.stanford.ejalbert.preferred.browser=xdg-open" }, url.getParent(), null,
        "Meson.newApplet(\"Main\", 320, 200)\n"
        + "Applet.Main.javaApplet->getAppletContext()->showDocument(java.net.URL.new(\"http://example.org/a b\"))\n"),
        url);
    assertEquals("http://example.org/a%20b", text(url));
  }

  @Test
  public void speakHandsTheTextToSay() throws Exception {
    File spoken = recorder("say");
    finish(console(new String[] { "-Djava.awt.headless=true" }, spoken.getParent(), null,
        "Meson.speak(\"Hello from the player\")\n"), spoken);
    assertEquals("Hello from the player", text(spoken));
  }

  @Test
  public void reportIsKeptAndItsPageOpened() throws Exception {
    File reports = folder.newFolder("reports");
    HttpServer server = ReportServer.start(0, reports);
    try {
      File url = recorder("xdg-open");
      finish(console(new String[] { "-Dedu.stanford.ejalbert.preferred.browser=xdg-open",
          "-Dmeson.reportURL=http://127.0.0.1:" + server.getAddress().getPort() + "/report" },
          url.getParent(), null,
          "Meson.newApplet(\"Main\", 320, 200)\nApplet.Main.javaApplet->getAppletContext()->reportIssue()\n"), url);
      assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/report/1/", text(url));
      String meson = text(new File(reports, "1/meson.txt"));
      assertTrue(meson, meson.indexOf("Meson.isWindows = false") >= 0);
      assertTrue(text(new File(reports, "1/system.txt")).indexOf("java.home") >= 0);
      assertNotNull(ImageIO.read(new File(reports, "1/capture.jpg")));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void playedSoundComesOutInTheFileSink() throws Exception {
    byte[] pcm = new byte[22050];
    for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (40 * Math.sin(i / 20.0));
    AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
    File wav = folder.newFile("tone.wav");
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
        AudioFileFormat.Type.WAVE, wav);
    File raw = sink();

    // the sound plays to its end, unstopped: its samples reach the sink and its thread idles
    Process p = console(new String[] { "-Djava.awt.headless=true" }, null, folder.getRoot().getPath(),
        "c=java.applet.Applet.newAudioClip(java.net.URL.new(\"" + wav.toURI() + "\"))\nc->play()\n");
    for (int i = 0; i < 300 && raw.length() < 44100 + pcm.length; i++) Thread.sleep(100);
    long cpu = p.info().totalCpuDuration().get().toMillis();
    Thread.sleep(1000);
    assertTrue(p.info().totalCpuDuration().get().toMillis() - cpu < 500);
    finish(p, raw);
    assertPlayed(pcm, raw);
  }

  /** A mono mu-law clip is played as mono 16-bit samples, its readying second as long as a mono one */
  @Test
  public void monoMuLawSoundComesOutAsMonoSamples() throws Exception {
    File au = folder.newFile("tone.au");
    AuOutputStream w = new AuOutputStream(au.getPath(), AuOutputStream.SND_FORMAT_MULAW_8, 22050, 1);
    byte[] pcm = new byte[22050];
    for (int i = 0; i < pcm.length; i += 2) {
      byte code = MuLawCodec.encode((short) (4000 * Math.sin(i / 20.0)));
      w.write(code);
      short sample = MuLawCodec.decode(code);
      pcm[i] = (byte) (sample >> 8);
      pcm[i + 1] = (byte) sample;
    }
    w.close();
    File raw = sink();

    Process p = console(new String[] { "-Djava.awt.headless=true" }, null, folder.getRoot().getPath(),
        "c=java.applet.Applet.newAudioClip(java.net.URL.new(\"" + au.toURI() + "\"))\nc->play()\n");
    for (int i = 0; i < 300 && raw.length() < 44100 + pcm.length; i++) Thread.sleep(100);
    Thread.sleep(500);
    finish(p, raw);
    assertPlayed(pcm, raw);
  }
}
