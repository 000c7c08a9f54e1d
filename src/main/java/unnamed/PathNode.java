/*
 * One A* search cell with its cost so far, a heuristic estimate, their sum set at construction,
 * and a parent.
 */
package unnamed;

// A node of TileMap.findPath's A* search.
final class PathNode {
   int x;
   int y;
   int cost;
   int heuristic;
   int total;
   PathNode parent;

   PathNode(int x, int y, int cost, int heuristic) {
      this.x = x;
      this.y = y;
      this.cost = cost;
      this.heuristic = heuristic;
      this.total = cost + heuristic;
   }
}
