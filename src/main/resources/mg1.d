MEMORY GAME 
 Find the pairs. Move over the cards with the joystick and press fire to turn one over. Turn two cards, then press fire again: a pair leaves the table, scores and adds time; two different cards turn back. 
 Clear the table before the time bar runs out. The soft keys save and pause. 
 Press fire to start.