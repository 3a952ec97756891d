package com.ixravio.ion.imaging.capture;

import android.util.Log;


import com.ixravio.ion.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * A class to provide utility methods to read, write and update EXIF metadata inside an image.
 */
public class ExifHelper {
    /**
     * Tag for the Android log calls made while parsing orientation.
     */
    public static final String TAG = "CameraExif";

    public static final int BYTE_ORDER = 0;

    /**
     * Returns the clockwise rotation in degrees (0, 90, 180 or 270) from the EXIF Orientation tag
     * of a JPEG. Missing, malformed or unsupported data gives 0 rather than an error.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        int offset = 0;
        int length = 0;

        //It will scan and parse the exif data, the exif uses the JPEG format
        //Basically the method is being used to ensure that the data is JPEG data
        //and search for orientation data, if there is no this data, returns 0
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            // offset already points past the 0xFF prefix. A second 0xFF is fill, so the loop goes
            // round again without consuming it.
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding byte.
            if (marker == 0xFF) {
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }

            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Log.e(TAG, "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1
                    && length >= 8
                    && pack(jpeg, offset + 2, 4, false) == 0x45786966 //ASCII "Exif"
                    && pack(jpeg, offset + 6, 2, false) == 0) {
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // Some JPEG files has no APP1 marker segment
        if (length <= 8) {
            Log.i(TAG, "Orientation not found");
            return 0;
        }

        // Check byte order
        int tag = pack(jpeg, offset, 4, false);

        //check the order of the bytes to control the assemble: "II*\0" little endian, "MM\0*" big endian
        if (tag != 0x49492A00
                && tag != 0x4D4D002A) {
            Log.e(TAG, "Invalid byte order");
            return 0;
        }
        boolean littleEndian = (tag == 0x49492A00);

        // Check IFD offset
        int tagOffset = pack(jpeg, offset + 4, 4, littleEndian) + 2;
        if (tagOffset < 10 || tagOffset > length) {
            Log.e(TAG, "Invalid offset");
            return 0;
        }
        offset += tagOffset;
        length -= tagOffset;

        //each entry into the data, will be a 12 bytes.
        final int entryLenght = 12;
        // The entry count is the 2 bytes just before the first entry.
        int count = pack(jpeg, offset - 2, 2, littleEndian);
        // Stop after count entries, or when fewer than 12 bytes are left in the segment.
        while (count-- > 0 && length >= entryLenght) {
            int word = pack(jpeg, offset, 2, littleEndian);
            // Orientation tag
            if (word == 274) {
                int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                // Mirrored values 2, 4, 5 and 7 land in default and give 0.
                switch (orientation) {
                    case 1:
                        return 0;
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        Log.i(TAG, "Unsupported orientation");
                        return 0;
                }
            }
            offset += entryLenght;
            length -= entryLenght;
        }

        Log.i(TAG, "Orientation not found");
        return 0;
    }

    /**
     * Reads length bytes from offset into an int, first byte most significant unless littleEndian.
     * E.g. bytes 0x12 0x34 give 0x1234 big-endian and 0x3412 little-endian. More than 4 bytes
     * drops the high ones.
     */
    public static int pack(byte[] data, int offset, int length, boolean littleEndian) {
        int result = 0;
        int value = offset;
        int step = 1;

        if (littleEndian) {
            value += length - 1;
            step = -1;
        }

        while (length-- > 0) {
            result = (result << 8) | (data[value] & 0xFF);
            value += step;
        }
        return result;
    }

    /**
     * Read the EXIF metadata contained in a JPEG image
     *
     * @param rawImageBytes the image bytes
     * @return a set containing the EXIF metadata; null if can not read & write the data
     */
    public static TiffOutputSet readExif(byte[] rawImageBytes) {
        TiffOutputSet tiffOutputSet = null;
        try {
            JpegImageMetadata sourceJpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(rawImageBytes);

            TiffImageMetadata tiffImageMetadata = (sourceJpegMetadata != null) ? sourceJpegMetadata.getExif() : null;
            tiffOutputSet = (tiffImageMetadata != null) ? tiffImageMetadata.getOutputSet() : null;

            // An image with no EXIF still gets an empty set, so callers can add fields to it. null
            // comes back only from the catch below.
            if (tiffOutputSet == null) {
                tiffOutputSet = new TiffOutputSet();
            }
        } catch (IOException | ImageWriteException | ImageReadException e) {
            Logger.e(ExifHelper.class.getSimpleName(), "could not read or write the EXIF information via Sanselan library: " + e.getMessage());
            tiffOutputSet = null;
        }
        return tiffOutputSet;
    }

    /**
     * Updates (Add or Replace) the image metadata with the provided metadata fields
     *
     * @param exifSet       the metadata set
     * @param image         stream containing the JPEG image file bytes to be updated
     * @param exifFieldHash a hash containing metadata field data
     * @return a new ByteArrayOutputStream containing JPEG image file bytes with the new metadata
     */
    public static ByteArrayOutputStream updateExifMetaData(TiffOutputSet exifSet, ByteArrayOutputStream image, Map<TagInfo, Object> exifFieldHash) {
        // On a caught exception null is returned instead of a partly written stream. Only Number
        // and String values have a branch below.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            TiffOutputDirectory exifFd = exifSet.getOrCreateExifDirectory();
            for (Map.Entry<TagInfo, Object> exifField : exifFieldHash.entrySet()) {
                TiffOutputField oField = exifFd.findField(exifField.getKey());
                // The existing field is removed first so the tag is not added twice.
                if (oField != null) {
                    exifFd.removeField(exifField.getKey()); // replaces any existing element
                }
                if (exifField.getValue() instanceof Number) {
                    oField = TiffOutputField.create(exifField.getKey(), exifSet.byteOrder, (Number) exifField.getValue());
                } else if (exifField.getValue() instanceof String) {
                    oField = TiffOutputField.create(exifField.getKey(), 0, (String) exifField.getValue());
                }
                exifFd.add(oField);
            }
            ExifRewriter rewriter = new ExifRewriter();
            // The rewritten JPEG goes into bos; the caller's stream is only read through
            // toByteArray.
            rewriter.updateExifMetadataLossless(image.toByteArray(), bos, exifSet);

        } catch (IOException | ImageWriteException | ImageReadException e) {
            Logger.e(ExifHelper.class.getSimpleName(), "could not read or write the EXIF information via Sanselan library: " + e.getMessage());
            bos = null;
        }
        return bos;
    }
}
