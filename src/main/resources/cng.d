CONGRATULATIONS! 
 Ali has crossed all ten levels and is home at last. 
 Thank you for playing. See if your score made it to the high-score table.