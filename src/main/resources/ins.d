ALI THE PENGUIN 
 Help Ali cross ten icy levels. Each level ends at its exit: walk into it. 
 CONTROLS 
 4 or left: walk left. 
 6 or right: walk right. 
 2 or up: jump; in water, swim up. 
 8 or down: in water, swim down. On land: read a sign, enter a door, or drop through a platform. 
 5 or fire: throw a snowball. 
 1 3 7 9: jump or dive diagonally. 
 Left or right soft key: pause. The game is saved and you go back to the menu, where Continue goes on with it. 
 PLAY 
 Jump on an enemy to stomp it; it may drop an item. Snowballs hurt enemies and score points. 
 Enemies, their shots, spikes, floating hazards and explosives hurt you. Ali has four hearts of health and hearts spill out when he is hurt: pick three of them up to heal. With no health left you lose a life. 
 Items score points. The extra life item gives a life. 
 A level with a key item keeps its exit locked until you take the key. 
 Breakable blocks crumble while you stand on them. 
 DOORS 
 Press down at a door to enter a bonus level. Collect what you can before the time bar runs out; then you go back to the door's level with your score. Each door works once. 
 GOALS AND MINI-GAMES 
 Most levels set a goal when they start: collect all items of one kind, or defeat all enemies of one type. Reach it and a mini-game follows the level results: the memory game or the mine game. 
 MENU 
 Up and down choose, fire selects. 
 Options: up and down choose sound or vibration. Fire turns it on or off; left and right set the volume. The left soft key keeps the options, the right soft key cancels. 
 Messages: down and up turn the pages, fire closes them.