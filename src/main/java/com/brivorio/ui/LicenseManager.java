/*
 * Validates product license keys and, for products set up for trial use, enforces a time-limited
 * trial through Java preferences. Selecting a product sets the salt list, trial flag and
 * preference-node suffix held in static fields. checkLicense then reduces a typed key to 16 hex
 * digits and compares the last four against a salted checksum of the first twelve. isLicensed
 * reads license.txt, falls back to prompting, and saves the accepted key, while main generates
 * keys in the same format and verifies each one.
 */
package com.brivorio.ui;

import com.brivorio.i18n.Translator;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class LicenseManager
    {
        /**
         * Overwritten with the key's first 12 digits by every checkLicense call that gets past the
         * digit check.
         */
        public static String publicPart="GGGGGGGGGGGG";
        /**
         * Product selectors for configureProduct; peekLicensed, isLicensed and main pass one of
         * these.
         */
        public static final int MASTER=0;
        public static final int TEXTURE=1;
        public static final int MY3DPDF=2;
        public static final int LIVE3DCX2=3;
        /**
         * Edition values double as salt indexes: main checksums with saltKeys[edition], and
         * checkLicense reports the index of the matching salt.
         */
        public static final int ENTERPRISE=0;
        public static final int CREATIVE=1;
        /**
         * Null until configureProduct runs, so checkLicense and computeChecksum need a product
         * configured first.
         */
        private static int[]saltKeys = null;
        private static boolean trialMode;
        /**
         * Appended to the preference node names so each product keeps its own trial record.
         */
        private static String prefSuffix = "";

        /**
         * Each branch sets saltKeys and may set trialMode and prefSuffix. Fields a branch does not
         * assign keep their earlier values, and an unrecognized value leaves all three unchanged.
         */
        private static void configureProduct(int which)
            {
                if (which == MASTER)
                    {
                        saltKeys = new int[] { 0x11111111, 0x22222222 }; // placeholder salts
                        trialMode=true;
                    }
                else if (which == TEXTURE)
                    {
                        saltKeys = new int[] {0x33333333}; // placeholder salt
                        prefSuffix="_1";
                    }
                else if (which == MY3DPDF)
                    {
                        saltKeys = new int[] {0x44444444}; // placeholder salt
                        trialMode=true;                         
                        prefSuffix="_2";
                    }
                else if (which == LIVE3DCX2)
                    {
                        saltKeys = new int[] {0x55555555}; // placeholder salt
                        trialMode=true;
                        prefSuffix="_3";
                    }
            }

            /**
             * Reads only the first line of license.txt in the working directory and never prompts.
             * It returns the matching salt index, or -1 when the file is missing, unreadable,
             * empty or invalid.
             */
            public static int peekLicensed(int whichSalt)
            {
                configureProduct(whichSalt);
                File licFile = new File("license.txt");
                String license = "";
                int lic = -1;
                try {
                    if (licFile.exists())
                            {
                                BufferedReader rdr = new BufferedReader(new FileReader(licFile));
                                license = rdr.readLine();
                                rdr.close();
                                lic = checkLicense(license);
                            }
                } catch (IOException ex) {
                    System.err.println("Unable to read license.txt");
                }
                return lic;
            }

            /**
             * A valid key in license.txt returns at once. Otherwise the user is prompted until a
             * key validates or the dialog is cancelled.
             */
            public static int isLicensed(int whichSalt)
            {
                configureProduct(whichSalt);
                File licFile = new File("license.txt");
                String license = "";
                int lic = -1;
                try {
                    if (licFile.exists()) 
                            {
                                BufferedReader rdr = new BufferedReader(new FileReader(licFile));
                                license = rdr.readLine();
                                rdr.close();
                                lic = checkLicense(license);
                                if (lic >= 0)
                                    {
                                        return lic;
                                    }
                            }
                } catch (IOException ex) {
                    System.err.println("Unable to read license.txt");
                }

                while (true)
                    {
                        // The prompt is prefilled with the last rejected text so it can be
                        // corrected, and its wording depends on trialMode.
                        license = Dialogs.showInputDialog(Translator.get(null,(trialMode?"licenseMsgTrial":"licenseMsg")), Translator.get(null,"licenseTtl"), license);
                        if (license == null) 
                                {
                                    // Cancel in trial mode runs the trial check, which can exit
                                    // the program, and otherwise returns 0, the same value as a
                                    // key matching the first salt.
                                    if (trialMode)
                                        {
                                            enforceTrial();
                                            return 0;
                                        }
                                    else
                                        {
                                            Dialogs.showMessageDialog(Translator.get(null,"licenseEvalMsg"), Translator.get(null,"licenseEvalTtl"), JOptionPane.ERROR_MESSAGE);
                                            return -1;
                                        }
                                }
                        lic = checkLicense(license);
                        if (lic >= 0) break;
                    }
                // Only a key entered in the dialog reaches this point. It is saved so later runs
                // find it in the file, and a write failure is only logged.
                try {
                    FileWriter f = new FileWriter(licFile);
                    f.write(license);
                    f.write('\n');
                    f.close();
                } catch (IOException ex) {
                    System.err.println("Unable to write license.txt");
                }
                return lic;
            }

            public static String expiredURL = "http://www.licensing.example/docs/expired.html";
            /**
             * Fourteen days in milliseconds, 1,209,600,000.
             */
            public static long trialDuration = 1000L*60*60*24*14;

            static void enforceTrial()
            {
                // Records the first run in user preferences; once the trial has elapsed,
                // marks expiry in system preferences, after which the program exits.
                try
                    {
                        Preferences sys = Preferences.systemRoot();
                        Preferences user = Preferences.userRoot();
                        // Once the expiry node exists, a browser is pointed at expiredURL. Any
                        // launch failure is ignored, and the program waits ten seconds and then
                        // exits.
                        if (sys.nodeExists("1.4.2"+prefSuffix))
                            {
                                try
                                    {
                                        BrowserLauncher.openURL(expiredURL);
                                    }
                                catch (Exception be) { }
                                Thread.sleep(10000l);
                                System.exit(0);
                            }
                        else if (user.nodeExists("1.4.1"+prefSuffix) && 
                                 (System.currentTimeMillis() - user.node("1.4.1"+prefSuffix).getLong("",0)) > trialDuration)
                            {
                                // Elapsed time is measured from the value stored under the empty
                                // key, which defaults to 0. Creating the node here does not exit;
                                // the exit happens on the next call.
                                sys.node("1.4.2"+prefSuffix);
                            }
                        else if (user.nodeExists("1.4.1"+prefSuffix) == false)
                            {
                                // The first run stores its start time, which later calls compare
                                // against trialDuration.
                                user.node("1.4.1"+prefSuffix).putLong("",System.currentTimeMillis());
                            }
                    } catch (Exception e)
                        {
                            // Any exception from the preferences calls or the sleep ends the
                            // program.
                            System.exit(0);
                        }
            }

        private static String padHex4(String s)
            {
                // Left-pads and keeps the last four characters, uppercased: "a3" gives "00A3", and
                // "12345" gives "2345".
                s = "0000"+s;
                return s.substring(s.length()-4).toUpperCase();
            }

        private static String toHexCode(int i)
            {
                return padHex4(Integer.toHexString(i));
            }

        /**
         * Starts from the chosen salt and mixes each character in by XOR, then multiply, letting
         * int overflow wrap. It then folds the high and low 16 bits together; a final hash of
         * 0x12345678 gives 0x1234 ^ 0x5678, which is "444C".
         */
        private static String computeChecksum(String s, int idx)
            {
                int hash = saltKeys[idx];
                for (int i=0; i<s.length(); i++)
                    {
                        char ch =s.charAt(i);
                        hash = (hash ^ ch) * 0x01000193;
                    }

                // The unsigned shift keeps the high half within 16 bits even for a negative hash,
                // so the result always fits in four hex digits.
                return toHexCode((hash >>> 16) ^ (hash &0xFFFF));
            }

        /**
         * Returns the index of the salt whose checksum matches, or -1 for a null, malformed or
         * non-matching key.
         */
        public static int checkLicense(String license)
            {
                if (license == null)
                    {
                        return -1;
                    }
                byte[] raw;
                String digits;
                try
                    {
                        raw = license.toUpperCase().getBytes("ASCII");
                        digits="";
                        for (int i=0; i<raw.length; i++)
                            {
                                char ch = (char)raw[i];
                                if (ch == 'O') ch = '0';
                                if (ch == 'I' || ch == 'L') ch= '1';
                                if ((ch >= '0' && ch <='9') ||
                                    (ch >= 'A' && ch <= 'F'))
                                    {
                                        digits = digits +ch;
                                    }
                            }
                        // Exactly 16 digits are needed: 12 checked digits followed by a 4-digit
                        // checksum.
                        if (digits.length() != 16) return -1;
                    }
                catch (Exception ex)
                    {
                        return -1;
                    }

                // Salts are tried in order, and the first index whose checksum equals the last
                // four digits wins.
                for (int i=0; i<saltKeys.length; i++)
                    {
                        publicPart = digits.substring(0,12);
                        String hash = computeChecksum(publicPart, i);
                        if (hash.equals(digits.substring(12)))
                            return i;
                    }

                return -1;
            }
        public static void main(String[] args)
            {
                // Expects a product letter, edition letter, vendor code and key count; a wrong
                // argument count prints the usage and exits with status 0.
                if (args.length != 4)
                    {
                        System.err.println("Usage: LicenseDialog {product master/texture/my3dPDF/live3dCX2: M|T|P|L} {edition enterprise/creative: E|C} {vendor code} {# of licenses to generate}");
                        System.exit(0);
                    }
                String product = args[0];
                if (product.equals("M"))
                    configureProduct(MASTER);
                else if (product.equals("T"))
                    configureProduct(TEXTURE);
                else if (product.equals("P"))
                    configureProduct(MY3DPDF);
                else if (product.equals("L"))
                    configureProduct(LIVE3DCX2);
                else
                    {   
                        System.err.println("Product must be M (master) or T (texture) or P (My 3d PDF) or L (Live 3D CX 2)");
                        System.exit(2);
                        return;
                    }

                String edition = args[1];
                int hashEdition;
                if (edition.equals("E"))
                    hashEdition = ENTERPRISE;
                else if (edition.equals("C"))
                    hashEdition = CREATIVE;
                else
                    {
                        System.err.println("Edition must be E (enterprise) or C (creative)");
                        System.exit(2);
                        return;
                    }
                // The vendor and day groups are both cut or padded to four hex characters. Each
                // serial is the loop index in hex, so key 10 has serial "000A".
                String vendor = padHex4(args[2]);
                long now = System.currentTimeMillis()-1000000000L;
                int day = (int) (now / 24 / 60 / 60 / 1000);
                String date = toHexCode(day);
                // The count is parsed on every pass, and a non-numeric count throws
                // NumberFormatException.
                for (int i=0; i < Integer.parseInt(args[3]); i++)
                    {
                        String s = toHexCode(i);
                        // The checksum covers the 12 digits without dashes, which matches what
                        // checkLicense rebuilds after dropping them.
                        String l = vendor +"-"+date+"-"+s+"-"+computeChecksum(vendor+date+s, hashEdition);
                        // Each key is checked before printing, and a failure exits with status 2.
                        if (checkLicense(l) < 0) 
                            {
                                System.err.println("Generated invalid license!  Something is terribly wrong!");
                                System.exit(2);
                            }
                        System.out.println(l);
                    }
                System.exit(0);
            }

    }
