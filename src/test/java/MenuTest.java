import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class MenuTest {

    @Test
    void splashLeavesForTheMainMenuOnAKey() {
        Harness h = Harness.start();
        h.frame();
        assertEquals(7, h.canvas.screenState);
        h.press(Canvas.KEY_NUM0);
        h.frame();
        assertEquals(2, h.canvas.screenState);
    }
}
