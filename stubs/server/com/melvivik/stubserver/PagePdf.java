// Stand-in for the app's web service, which can't be had: makes the page, cover and thumbnail
// files of the sample books from their text with PDFBox.
package com.melvivik.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;

final class PagePdf {
    static final float WIDTH = PDRectangle.LETTER.getWidth(), HEIGHT = PDRectangle.LETTER.getHeight();
    static final float MARGIN = 72, SIZE = 14, LEADING = 20;
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /** A white page: the chapter name as heading, the page text below it, the page number at the foot. */
    static byte[] page(SampleData.Page page) throws IOException {
        return pdf(new int[] {255, 255, 255}, page.chapter.name, wrap(page.text, FONT, SIZE, WIDTH - 2 * MARGIN),
                page.number());
    }

    /** The cover: a solid page in the book's colour with its title and author in white. */
    static byte[] cover(SampleData.Book book) throws IOException {
        List<String> lines = wrap(book.authorFirst + " " + book.authorLast, FONT, SIZE, WIDTH - 2 * MARGIN);
        return pdf(book.coverColor, book.title, lines, null);
    }

    /** The first page of a PDF as a PNG image at the given scale. */
    static byte[] render(byte[] pdf, float scale) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            BufferedImage image = new PDFRenderer(doc).renderImage(0, scale);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }

    private static byte[] pdf(int[] background, String heading, List<String> lines, String footer) throws IOException {
        boolean dark = background[0] + background[1] + background[2] < 3 * 128;
        try (PDDocument doc = new PDDocument()) {
            PDPage pdPage = new PDPage(PDRectangle.LETTER);
            doc.addPage(pdPage);
            try (PDPageContentStream out = new PDPageContentStream(doc, pdPage)) {
                out.setNonStrokingColor(background[0] / 255f, background[1] / 255f, background[2] / 255f);
                out.addRect(0, 0, WIDTH, HEIGHT);
                out.fill();
                float ink = dark ? 1 : 0;
                out.setNonStrokingColor(ink, ink, ink);
                float y = HEIGHT - MARGIN;
                text(out, BOLD, SIZE + 6, MARGIN, y, heading);
                y -= 2 * LEADING;
                for (String line : lines) {
                    text(out, FONT, SIZE, MARGIN, y, line);
                    y -= LEADING;
                }
                if (footer != null)
                    text(out, FONT, SIZE - 2, WIDTH / 2, MARGIN / 2, footer);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            return bytes.toByteArray();
        }
    }

    private static void text(PDPageContentStream out, PDType1Font font, float size, float x, float y, String s)
            throws IOException {
        out.beginText();
        out.setFont(font, size);
        out.newLineAtOffset(x, y);
        out.showText(s);
        out.endText();
    }

    /** Where each word of the page text stands, in points from the top left: {xMin, yMin, xMax, yMax}. */
    static List<float[]> wordBoxes(SampleData.Page page) throws IOException {
        List<float[]> boxes = new ArrayList<>();
        float y = MARGIN + 2 * LEADING, space = FONT.getStringWidth(" ") / 1000 * SIZE;
        for (String line : wrap(page.text, FONT, SIZE, WIDTH - 2 * MARGIN)) {
            float x = MARGIN;
            for (String word : line.split(" ")) {
                float width = FONT.getStringWidth(word) / 1000 * SIZE;
                boxes.add(new float[] {x, y - SIZE, x + width, y + 4});
                x += width + space;
            }
            y += LEADING;
        }
        return boxes;
    }

    static List<String> wrap(String text, PDType1Font font, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0)
            lines.add(line.toString());
        return lines;
    }
}
