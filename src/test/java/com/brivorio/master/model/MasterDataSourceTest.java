/*
 * Exercises MasterDataSource on an in-memory archive built by xmm(), on a project folder it writes
 * out, on a truncated archive and on an entry whose name climbs out of its folder. Lookups, drops
 * and collision checks use names in a different case from the stored ones, while listings and
 * written copies are expected to keep the stored case. Each test builds its own data source, and
 * only the temporary folder is supplied by the rule.
 */
package com.brivorio.master.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A .xmm project archive read and written by MasterDataSource, whose entry names ignore case.
 */
public class MasterDataSourceTest {

  /**
   * JUnit gives every test a fresh folder and deletes it afterwards, so the folders named project
   * and copy never clash between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final byte[] MASTER = "<master/>".getBytes();
  static final byte[] WOOD = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

  /**
   * Writes three entries: Master.XML, a directory entry images/ with no data, and Wood.Png.
   * putNextEntry closes the previous entry, and the archive is only complete once close has
   * written the central directory.
   */
  static byte[] xmm() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(out);
    zip.putNextEntry(new ZipEntry("Master.XML"));
    zip.write(MASTER);
    zip.putNextEntry(new ZipEntry("images/"));
    zip.putNextEntry(new ZipEntry("Wood.Png"));
    zip.write(WOOD);
    zip.close();
    return out.toByteArray();
  }

  /**
   * Turns the listing into plain strings in enumeration order, so it can be compared with an
   * expected Vector by equals.
   */
  static Vector names(MasterDataSource mds) {
    Vector v = new Vector();
    for (Enumeration e = mds.listFiles(); e.hasMoreElements(); ) {
      v.addElement(e.nextElement().toString());
    }
    return v;
  }

  @Test
  public void xmmIsReadAndWrittenWithCaseInsensitiveNames() throws Exception {
    MasterDataSource mds = new MasterDataSource();
    mds.putZIP(new ByteArrayInputStream(xmm()));

    assertTrue(mds.isFromZIP());
    assertArrayEquals(MASTER, mds.getBytes("master.xml"));
    assertArrayEquals(WOOD, mds.getBytes("WOOD.PNG"));
    // The count is two, not three, because the images/ directory entry is not counted as a file.
    assertEquals(2, names(mds).size());
    Enumeration files = mds.listFiles();
    // Skips Master.XML, since the listing follows archive order, as the expected Vector further
    // down also assumes.
    files.nextElement();
    assertTrue(((MasterDataSource.Filename) files.nextElement()).testExt(".PNG"));
    assertEquals(mds.makeFilename("WOOD.png"), mds.makeFilename("Wood.Png"));

    // A new master.xml replaces the entry and keeps its name; an imported image
    // whose name is taken gets a number.
    byte[] saved = "<master id=\"2\"/>".getBytes();
    // Replaces the entry through a differently cased name, and the listing after the round trip
    // still shows Master.XML.
    mds.putBytes("MASTER.XML", saved);
    // The collision is found on the last path element alone: the directories are ignored, and
    // wood.PNG meets Wood.Png.
    assertTrue(mds.checkCollision("/home/u/pictures/wood.PNG"));
    // With false, the taken name is left alone: _1 goes before the extension, and the case of the
    // given name wood.PNG is kept rather than the stored Wood.Png.
    assertEquals("wood_1.PNG", mds.putBytes("/home/u/pictures/wood.PNG", WOOD, false));
    // With true, the existing entry's name Wood.Png comes back instead of a numbered one.
    assertEquals("Wood.Png", mds.putBytes("/home/u/Wood.Png", WOOD, true));
    mds.dropBytes("WOOD_1.png");
    assertNull(mds.getBytes("wood_1.png"));

    // Round trip through the archive form: the re-read listing shows that wood_1 is gone and that
    // both names keep their stored case.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    mds.serialize(out);
    MasterDataSource back = new MasterDataSource();
    back.putZIP(new ByteArrayInputStream(out.toByteArray()));

    Vector expected = new Vector();
    expected.addElement("Master.XML");
    expected.addElement("Wood.Png");
    assertEquals(expected, names(back));
    assertArrayEquals(saved, back.getBytes("master.xml"));
    assertArrayEquals(WOOD, back.getBytes("wood.png"));
  }

  @Test
  public void projectFolderIsReadWhenAskedAndWrittenBack() throws Exception {
    MasterDataSource mds = new MasterDataSource();
    mds.putZIP(new ByteArrayInputStream(xmm()));
    // serialize(File) writes each entry as a file in the folder, which the folder-backed source
    // below then reads.
    File dir = tmp.newFolder("project");
    mds.serialize(dir);

    MasterDataSource folder = new MasterDataSource(false);
    folder.setBaseDir(dir.getPath());
    assertFalse(folder.isFromZIP());
    assertEquals(dir.toURI().toURL(), folder.getBaseURL());
    assertArrayEquals(MASTER, folder.getBytes("MASTER.xml"));
    assertArrayEquals(WOOD, folder.getBytes("wood.PNG"));
    // A name absent from the folder gives null rather than an exception.
    assertNull(folder.getBytes("missing.png"));

    File copy = tmp.newFolder("copy");
    // Writes a folder-backed source out again, and the copy, opened with the default constructor,
    // must list the same names.
    folder.serialize(copy);
    MasterDataSource copied = new MasterDataSource();
    copied.setBaseDir(copy.getPath());
    assertEquals(names(folder), names(copied));
    assertArrayEquals(WOOD, copied.getBytes("Wood.Png"));
  }

  @Test
  public void cutArchiveIsRefused() throws Exception {
    byte[] xmm = xmm();
    // ISO-8859-1 maps every byte to one char, so the index is the byte offset of the name's first
    // occurrence, in the entry's local header; the 8 name bytes plus 2 put the cut past the name.
    int cut = new String(xmm, "ISO-8859-1").indexOf("Wood.Png") + 10;   // inside the image's data
    try {
      new MasterDataSource().putZIP(new ByteArrayInputStream(Arrays.copyOf(xmm, cut)));
      fail("a cut archive was read");
    } catch (IOException expected) {
    }
  }

  @Test
  public void entryOutsideTheFolderIsNotWritten() throws Exception {
    MasterDataSource mds = new MasterDataSource();
    mds.putBytes("master.xml", MASTER);
    // The relative name ../notes.txt would resolve to the parent of the project folder, which is
    // tmp's root.
    mds.putBytes("../notes.txt", WOOD);
    File dir = tmp.newFolder("project");
    try {
      mds.serialize(dir);
      fail("../notes.txt was written");
    } catch (IOException expected) {
    }
    // The failed serialize must also leave nothing behind in that parent folder.
    assertFalse(new File(tmp.getRoot(), "notes.txt").exists());
  }
}
