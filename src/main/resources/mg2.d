MINE GAME 
 Mines hide under the cells. Move with the joystick. Fire opens a cell and shows how many mines touch it; each opened cell scores and adds time. The first cell you open is always safe. 
 0 sets or takes away a flag. Flag every mine: each flagged mine scores. Opening a mine ends the game. 
 Press fire to start.