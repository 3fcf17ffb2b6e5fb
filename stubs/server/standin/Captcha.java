/*
 * Part of the stand-in backend (see StandIn): the verify-code images of http://captcha.example/image.
 * Each image gets a new key (cookie VERIFY_KEY); its four digits are code(key), drawn as blocks.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Captcha {
    /** Digits 0-9 on a 3x5 grid, one bit a cell, top row first. */
    private static final int[] DIGITS = {
        0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};
    private static final int CELL = 4;

    private Captcha() {
    }

    static void register() {
        StandIn.route("captcha.example", "/image", call -> {
            String key = UUID.randomUUID().toString().replace("-", "");
            call.addHeader("Set-Cookie", "VERIFY_KEY=" + key + "; path=/");
            call.send(200, "image/png", png(code(key)));
        });
    }

    /** The code an image's key stands for. */
    static String code(String key) {
        return Member.md5(key).replaceAll("[^0-9]", "").concat("0000").substring(0, 4);
    }

    private static byte[] png(String code) throws IOException {
        BufferedImage image = new BufferedImage(code.length() * 4 * CELL + CELL, 7 * CELL, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            int bits = DIGITS[code.charAt(i) - '0'];
            for (int cell = 0; cell < 15; cell++) {
                if ((bits >> (14 - cell) & 1) != 0) {
                    g.fillRect(CELL + (i * 4 + cell % 3) * CELL, CELL + cell / 3 * CELL, CELL, CELL);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
