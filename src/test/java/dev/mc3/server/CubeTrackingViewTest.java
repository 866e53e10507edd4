/*
 * Tests CubeTrackingView and CubeTracker as plain values, without a running game. The first test
 * moves a view one cube along X and checks which cubes the difference callbacks report, and in
 * what order, both with and without clipping to level sections. The second checks containment as a
 * box around the centre, its empty and negative-radius cases, and clipping at the limits of the
 * cube coordinate range.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CubeTrackingViewTest {

    @Test
    void movingViewReportsOnlyTheFacesItLeavesAndEntersWithinTheLevel() {
        // The tracker widens the horizontal radius by one delivery apron: 1 + 1 = 2 on X/Z, 1 on Y.
        CubeTrackingView previous = CubeTracker.trackedView(CubePos.of(0, 0, 0), 1, 1);
        // With horizontal radius 2, the boxes span x -2..2 and x -1..3, so only the face x = -2
        // leaves and only the face x = 3 enters.
        CubeTrackingView next = CubeTracker.trackedView(CubePos.of(1, 0, 0), 1, 1);
        assertEquals(2, previous.horizontalRadius());
        List<String> order = new ArrayList<>();
        Set<CubePos> added = new HashSet<>();
        Set<CubePos> removed = new HashSet<>();
        // Level sections -1..0: the y = 1 layer lies outside the level and is never reported.
        CubeTracker.differenceWithinLevelSections(previous, next, -1, 0,
                cube -> { added.add(cube); order.add("added"); },
                cube -> { removed.add(cube); order.add("removed"); });
        // Each face has 5 columns along z (-2..2) times 2 layers (y -1..0 after clipping), 10
        // cubes in all.
        assertEquals(5 * 2, added.size());
        assertEquals(5 * 2, removed.size());
        added.forEach(cube -> assertTrue(cube.x() == 3 && cube.y() <= 0, cube::toString));
        removed.forEach(cube -> assertTrue(cube.x() == -2 && cube.y() <= 0, cube::toString));
        assertEquals("removed", order.get(0), "leaving cubes come first");
        assertEquals("added", order.get(order.size() - 1));

        List<CubePos> none = new ArrayList<>();
        // A view built directly with radii 2 and 1 around the same centre equals next, so neither
        // callback fires.
        CubeTrackingView.difference(next, CubeTrackingView.of(CubePos.of(1, 0, 0), 2, 1), none::add, none::add);
        assertTrue(none.isEmpty(), "an equal view reports nothing");

        Set<CubePos> joined = new HashSet<>();
        CubeTrackingView.difference(CubeTrackingView.EMPTY, next, joined::add, none::add);
        // Without level clipping, the whole box joins: 5 by 5 horizontally times y -1..1, which is
        // 75 cubes.
        assertEquals(5 * 5 * 3, joined.size());
        assertTrue(none.isEmpty());
        Set<CubePos> left = new HashSet<>();
        CubeTrackingView.difference(next, CubeTrackingView.EMPTY, none::add, left::add);
        assertEquals(joined, left);
    }

    @Test
    void containmentIsABoxClippedToTheCubeRange() {
        CubeTrackingView view = CubeTrackingView.of(CubePos.of(10, -4, 10), 2, 1);
        // The offsets are dx 2, dy -1 and dz -2, each within the radii of 2 and 1.
        assertTrue(view.contains(CubePos.of(12, -5, 8)));
        // dx 3 exceeds the horizontal radius; the next two checks fail on dy -2 and dz -3.
        assertFalse(view.contains(CubePos.of(13, -4, 10)));
        assertFalse(view.contains(CubePos.of(10, -6, 10)));
        assertFalse(view.contains(10, -4, 7));

        // The empty view does not contain even its own centre.
        assertFalse(CubeTrackingView.EMPTY.contains(CubeTrackingView.EMPTY.center()));
        // Negative radii count no cubes at all.
        assertEquals(0, CubeTrackingView.countContained(CubePos.of(0, 0, 0), -1, -1));
        // Radius 0 still contains its centre.
        assertTrue(CubeTrackingView.of(CubePos.of(0, 0, 0), 0).contains(0, 0, 0));

        CubePos corner = CubePos.of(CubePos.MAX_COORDINATE, CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE);
        CubeTrackingView edge = CubeTrackingView.of(corner, 1);
        // Neither coordinate just past the range counts as contained.
        assertFalse(edge.contains(CubePos.MAX_COORDINATE + 1, CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE));
        assertFalse(edge.contains(CubePos.MAX_COORDINATE, CubePos.MIN_COORDINATE - 1, CubePos.MAX_COORDINATE));
        int[] visited = new int[1];
        edge.forEach(cube -> {
            assertTrue(edge.contains(cube));
            visited[0]++;
        });
        // At the corner each axis keeps the centre and one inward neighbour, 2 per axis, so 8
        // cubes; the count must agree with the walk.
        assertEquals(2 * 2 * 2, visited[0]);
        assertEquals(visited[0], CubeTrackingView.countContained(corner, 1, 1));
    }
}
