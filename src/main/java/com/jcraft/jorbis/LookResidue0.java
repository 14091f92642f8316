/*
 * Only package-private fields: residue info, codebooks, a phrase book, partition tables and
 * counts.
 */
package com.jcraft.jorbis;

class LookResidue0{
  Residue0.InfoResidue0 info;
  int map;
  int parts;
  int stages;

  CodeBook [] fullbooks;

  CodeBook phrasebook;
  int[][] partbooks;

  int partvals;
  int[][] decodemap;

  int postbits;
  int phrasebits;
  int frames;
}
